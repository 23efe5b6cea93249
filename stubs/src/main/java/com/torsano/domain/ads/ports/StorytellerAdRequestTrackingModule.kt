// Stand-in for the host SDK's port for modules that tell the host when they request an ad.
package com.torsano.domain.ads.ports

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.entities.ads.StorytellerAd

interface StorytellerAdRequestTrackingModule : StorytellerModule {
    val googleAdSource: StorytellerGoogleAdSource

    fun getAdWithRequestTracking(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    )

    fun getBottomBannerAdWithRequestTracking(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    )
}
