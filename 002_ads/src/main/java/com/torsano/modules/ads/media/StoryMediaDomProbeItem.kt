/*
 * Pairs a string id with its ProbeRect; value equality comes from being a data class.
 */
package com.torsano.modules.ads.media

data class StoryMediaDomProbeItem(
    val id: String,
    val rect: ProbeRect
)
