/*
 * Binds a loaded banner ad view to the banner ads manager, or destroys the view if the ad context
 * has gone inactive. invoke first stores the view's response id in a shared Ref, where a listener
 * holding the same Ref, such as GamAdListener, reads it on click. It then calls loadBannerAd
 * with deferred suppliers for key-value pairs and the publisher provided id, an optional async
 * builder hook and a sync builder hook. All of these reach the module through the companion
 * helpers.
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
 * Hands a loaded banner ad view to the banner ads manager, or destroys it
 * when the ad context is no longer active.
 */
class BannerAdBindingLambda(
    private val adContext: AdContext,
    private val adView: AdManagerAdView,
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val module: StorytellerGamModule,
    private val placementId: String,
    private val onAdResult: (StorytellerAd) -> Unit,
    private val requestInfo: StorytellerAdRequestInfo
) {
    suspend operator fun invoke() {
        // When the context is inactive, the view is destroyed and loadBannerAd is never called, so
        // this path never invokes onAdResult and leaves responseIdRef untouched.
        if (!adContext.isActive) {
            GamLogger.warn("AdContext became inactive before banner ad binding")
            adView.destroy()
            return
        }
        responseIdRef.element = adView.responseInfo?.responseId

        val bannerAdsManager = module.bannerAdsManagerLazy.get()
        // Turns the module's three-argument async hook into a two-argument one by binding
        // requestInfo, and stays null when the module has no hook.
        val configure = module.configureAsyncAdRequestBuilder?.let { fn ->
            { builder: AdManagerAdRequest.Builder, onEnrichmentComplete: StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder> ->
                fn(requestInfo, builder, onEnrichmentComplete)
            }
        }

        // The key-value and id suppliers are passed as functions, so they are not computed here
        // but only when loadBannerAd calls them.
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
            // On a duplicate key the SDK value wins, because Map plus keeps the right-hand entry:
            // client a=1 plus SDK a=2 gives a=2.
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
