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
    val title: String? = null,
    val callToAction: String? = null,
    val impressionId: String? = null,
    val standardAd: StorytellerStandardAd? = null,
    val nativeResponseId: String? = null,
) {
    enum class Type { IMAGE, VIDEO, BANNER, NATIVE }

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

        fun createVideoAd(
            id: String,
            advertiserName: String?,
            trackingPixels: List<StorytellerAdTrackingPixel>,
            url: String,
            action: StorytellerAdAction?,
            adResponseInfo: StorytellerAdResponseInfo?,
        ) = StorytellerAd(id, Type.VIDEO, advertiserName, trackingPixels, url, action = action, responseInfo = adResponseInfo)

        fun createImageAd(
            id: String,
            advertiserName: String?,
            trackingPixels: List<StorytellerAdTrackingPixel>,
            url: String,
            action: StorytellerAdAction?,
            adResponseInfo: StorytellerAdResponseInfo?,
        ) = StorytellerAd(id, Type.IMAGE, advertiserName, trackingPixels, url, action = action, responseInfo = adResponseInfo)

        fun createBannerAd(id: String, banner: StorytellerStandardAd.BannerStandardAd, nativeResponseId: String?, adResponseInfo: StorytellerAdResponseInfo?) =
            StorytellerAd(id, Type.BANNER, responseInfo = adResponseInfo, standardAd = banner, nativeResponseId = nativeResponseId)

        fun createNativeAd(
            id: String,
            title: String?,
            callToAction: String?,
            impressionId: String?,
            duration: Int,
            nativeAd: StorytellerStandardAd.NativeStandardAd,
            adResponseInfo: StorytellerAdResponseInfo?,
        ) = StorytellerAd(id, Type.NATIVE, duration = duration, responseInfo = adResponseInfo, title = title, callToAction = callToAction, impressionId = impressionId, standardAd = nativeAd)
    }
}
