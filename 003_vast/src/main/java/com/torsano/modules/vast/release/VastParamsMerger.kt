/*
 * Builds the parameter map for a VAST request by combining the defaults from VastRequestParams for
 * the context with extras supplied per request.
 */
package com.torsano.modules.vast.release

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot

internal class VastParamsMerger(
    private val extraParamsProvider: (StorytellerAdRequestInfo) -> Map<String, String>,
) : (AdContext, AdSlot, StorytellerAdRequestInfo) -> Map<String, String> {
    /**
     * Map plus lets right-hand entries win, so an extra such as vplay=5 overrides the muted
     * default of 6.
     */
    override fun invoke(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
    ): Map<String, String> =
        VastRequestParams.buildVastParams(adContext) +
            extraParamsProvider(adRequestInfo)
}
