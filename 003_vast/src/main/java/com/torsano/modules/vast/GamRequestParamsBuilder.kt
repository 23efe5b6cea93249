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
    private val slotParameters: SlotAdUnitResolver,
    private val targetingParameters: TargetingParamsProvider,
    private val contentParameters: ContentParamsProvider,
    private val adUnitParameters: AdUnitParamsProvider,
    private val extraParameters: GamExtraParamsProvider,
) : (AdContext, AdSlot, StorytellerAdRequestInfo) -> Map<String, String>? {
    /**
     * slot is accepted only to fit the function type and is not used.
     */
    override fun invoke(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
    ): Map<String, String>? {
        // The same five providers are passed on every call. The result is returned unchanged,
        // including null when no parameters are produced.
        return StorytellerGamVastModule.buildGamRequestParameters(
            adContext = adContext,
            requestInfo = adRequestInfo,
            slotParameters = slotParameters,
            targetingParameters = targetingParameters,
            contentParameters = contentParameters,
            adUnitParameters = adUnitParameters,
            extraParameters = extraParameters,
        )
    }
}
