/*
 * Builds a GAM ad request through the enrichment step and passes it on only while the ad context
 * is still active. The enrichment lambda is adapted to the builder's two-argument form by closing
 * over requestInfo. Once the suspending build returns, loadResult receives the ad unit id and then
 * onReady receives the request.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerAdRequestEnrichmentCompletion
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger

internal object GamRequestLoader {
    /** Builds the GAM request and hands it to [onReady] unless [adContext] became inactive meanwhile. */
    suspend fun load(
        targeting: Map<String, String>,
        publisherProvidedId: String?,
        adContext: AdContext,
        loadResult: (String) -> Unit,
        adUnitId: String,
        onReady: (AdManagerAdRequest) -> Unit,
        enrichment: (StorytellerAdRequestInfo, AdManagerAdRequest.Builder, StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>) -> Unit,
        requestInfo: StorytellerAdRequestInfo
    ) {
        val request = buildRequest(
            targeting,
            publisherProvidedId,
            adContext.cancellationSignal
        ) { builder, completion ->
            enrichment(requestInfo, builder, completion)
        }
        // Enrichment can take any amount of time, so the context is checked again after the
        // suspension; if it is inactive, the request is dropped and neither callback is invoked.
        if (!adContext.isActive) {
            GamLogger.warn("Dropping GAM request completed after AdContext became inactive")
            return
        }

        loadResult(adUnitId)
        onReady(request)
    }

}
