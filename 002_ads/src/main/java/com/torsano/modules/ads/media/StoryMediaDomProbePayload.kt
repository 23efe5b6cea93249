package com.torsano.modules.ads.media

/**
 * Parsed payload returned by the JavaScript probe that inspects the story media document.
 *
 * The viewport dimensions are used to convert the item rects into view space.
 */
data class StoryMediaDomProbePayload(
    val viewportWidth: Float,
    val viewportHeight: Float,
    val items: ArrayList<StoryMediaDomProbeItem>,
)
