/*
 * One extension entry: raw attributes and content, plus an optional VastAdUi.
 */
package com.torsano.modules.vast.model

data class VastExtension(
    val type: String?,
    val attributes: Map<String, String>,
    val content: String?,
    val storytellerAdUi: VastAdUi?,
)
