/*
 * Does the same binding as the standard banner lambda, but for a bottom banner ad view, with its
 * own warning text. If the ad context is inactive, the view is destroyed. Otherwise the response
 * id is written to a shared Ref for click handling. loadBannerAd then receives lazily evaluated
 * key-value and publisher-id suppliers, the optional async request hook, a sync request hook and
 * the cancellation signal. It also gets the view, the placement id and the module's analytics
 * source value.
 */
package com.torsano.modules.ads.banner

import com.torsano.modules.ads.loader.loadBannerAd
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.ads.StorytellerAdRequestEnrichmentCompletion
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import kotlin.jvm.internal.Ref

/**
 * Hands a loaded bottom banner ad view to the banner ads manager, or destroys it
 * when the ad context is no longer active.
 */
class BottomBannerAdBindingLambda(
    private val adContext: AdContext,
    private val adView: AdManagerAdView,
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val module: StorytellerGamModule,
    private val placementId: String,
    private val onAdResult: (StorytellerAd) -> Unit,
    private val requestInfo: StorytellerAdRequestInfo
) {
    suspend operator fun invoke() {
        // This early return skips both the response id write and the manager call, so a listener
        // sharing the Ref sees no id for this view.
        if (!adContext.isActive) {
            GamLogger.warn("AdContext became inactive before bottom banner ad binding")
            adView.destroy()
            return
        }
        // A view without response info stores null here, and the click listener later ignores
        // clicks while the stored id is null.
        responseIdRef.element = adView.responseInfo?.responseId

        val bannerAdsManager = module.bannerAdsManagerLazy.get()
        // Null when the module has no async builder hook. Otherwise it is a two-argument adapter
        // that fixes requestInfo as the first argument.
        val configure = module.configureAsyncAdRequestBuilder?.let { fn ->
            { builder: AdManagerAdRequest.Builder, onEnrichmentComplete: StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder> ->
                fn(requestInfo, builder, onEnrichmentComplete)
            }
        }

        bannerAdsManager.loadBannerAd(
            {
                buildKeyValuePairs(module, requestInfo)
            },
            {
                resolvePublisherProvidedId(module)
            },
            configure,
            { builder ->
                configureAdRequest(module, requestInfo, builder)
            },
            adContext.cancellationSignal,
            adView,
            placementId,
            module.googleAdSource.analyticsValue,
            onAdResult
        )
    }

    companion object {
        private fun buildKeyValuePairs(
            module: StorytellerGamModule,
            requestInfo: StorytellerAdRequestInfo
        ): Map<String, String> {
            val clientKvps = module.clientKeyValuePairs()
            val sdkKvps = module.kvpProvider.get().buildTrackingParams(requestInfo)
            // Client pairs come first and SDK pairs are added after them, so an SDK value replaces
            // a client value under the same key, for example x=c plus x=s gives x=s.
            return clientKvps + sdkKvps
        }

        private fun resolvePublisherProvidedId(module: StorytellerGamModule): String? {
            return module.publisherProvidedId()
        }

        private fun configureAdRequest(
            module: StorytellerGamModule,
            requestInfo: StorytellerAdRequestInfo,
            builder: AdManagerAdRequest.Builder
        ) {
            module.configureAdRequestBuilder(requestInfo, builder)
        }
    }
}
