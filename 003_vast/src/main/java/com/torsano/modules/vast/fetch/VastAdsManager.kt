package com.torsano.modules.vast.fetch

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd

/**
 * Loads one VAST ad for a slot; the module factories cast the provider's output to it.
 */
public interface VastAdsManager {
    suspend fun loadAd(
        context: AdContext,
        adSlot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        vastConfig: VastModuleConfig,
    ): Result<StorytellerAd>
}
