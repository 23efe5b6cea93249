/*
 * Root of a parsed VAST document: its version, its ad items, and a separate list of no-ad error
 * URLs.
 */
package com.torsano.modules.vast.model

data class VastDocument(
    val version: String,
    val ads: List<AdItem>,
    val noAdErrorUrls: List<String>,
)
