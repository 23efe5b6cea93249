/*
 * One caption file: a required URL plus an optional type and language.
 */
package com.torsano.modules.vast.model

data class VastClosedCaptionFile(
    val url: String,
    val type: String?,
    val language: String?,
)
