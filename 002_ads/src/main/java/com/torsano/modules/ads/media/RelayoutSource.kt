package com.torsano.modules.ads.media

/**
 * Which size change asked the story page to lay its media out again.
 */
enum class RelayoutSource {
    MEDIA_VIEW_SIZE_CHANGE,
    AD_VIEW_FALLBACK_SIZE_CHANGE,
}
