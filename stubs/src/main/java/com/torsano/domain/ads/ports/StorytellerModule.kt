// Stand-in for the host SDK's ad module port, which every plug-in module implements.
package com.torsano.domain.ads.ports

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.ads.StorytellerAd

interface StorytellerModule {
    fun getAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    )

    fun getAd(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    )

    fun getBottomBannerAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    )

    fun onUserActivityOccurred(type: StorytellerUserActivity.EventType, data: StorytellerUserActivity)
}
