package com.torsano.modules.vast

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot

/**
 * A function from `(AdContext, AdSlot, StorytellerAdRequestInfo)` to the GAM request parameters.
 *
 * Delegates to [StorytellerGamVastModule.buildGamRequestParameters] with the configured
 * parameter providers. The ad slot is not used.
 */
internal class GamRequestParamsBuilder(
    private val adUnit: (StorytellerAdRequestInfo) -> String,
    private val descriptionUrl: (StorytellerAdRequestInfo) -> String,
    private val contentUrl: (StorytellerAdRequestInfo) -> String?,
    private val customParams: (StorytellerAdRequestInfo) -> Map<String, String>,
    private val tagParameters: (StorytellerAdRequestInfo) -> Map<String, String>,
) : (AdContext, AdSlot, StorytellerAdRequestInfo) -> Map<String, String> {
    /**
     * slot is accepted only to fit the function type and is not used.
     */
    override fun invoke(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
    ): Map<String, String> {
        // The same five providers are passed on every call. The result is returned unchanged.
        return StorytellerGamVastModule.buildGamRequestParameters(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            adUnit = adUnit,
            descriptionUrl = descriptionUrl,
            contentUrl = contentUrl,
            customParams = customParams,
            tagParameters = tagParameters,
        )
    }
}
