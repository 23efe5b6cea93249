package com.torsano.modules.ads.customformat

/** [ActionBuilder.toTrimmedString] as an extension, the form the GAM module reads assets with. */
internal fun Any?.toTrimmedString(): String? = ActionBuilder.toTrimmedString(this)
