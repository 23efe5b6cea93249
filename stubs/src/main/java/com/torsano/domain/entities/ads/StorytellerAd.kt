// Stand-in for the host SDK's ad entity that a module hands back to the host.
package com.torsano.domain.entities.ads

import com.torsano.remote.ads.StorytellerAdTrackingPixel

data class StorytellerAd(
    val id: String,
    val type: Type,
    val advertiser: String? = null,
    val trackingPixels: List<StorytellerAdTrackingPixel> = emptyList(),
    val mediaUrl: String? = null,
    val duration: Int = 0,
    val action: StorytellerAdAction? = null,
    val responseInfo: StorytellerAdResponseInfo? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val iconOverlays: List<StorytellerAdIconOverlay> = emptyList(),
) {
    enum class Type { VIDEO }

    companion object {
        fun createVideoAd(
            adId: String,
            advertiser: String?,
            trackingPixels: List<StorytellerAdTrackingPixel>,
            mediaUrl: String,
            duration: Int,
            action: StorytellerAdAction?,
            responseInfo: StorytellerAdResponseInfo,
            mediaWidth: Int?,
            mediaHeight: Int?,
            iconOverlays: List<StorytellerAdIconOverlay>,
        ) = StorytellerAd(adId, Type.VIDEO, advertiser, trackingPixels, mediaUrl, duration, action, responseInfo, mediaWidth, mediaHeight, iconOverlays)
    }
}
