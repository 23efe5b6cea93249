/*
 * Binds a loaded AdManagerAdView banner for a request whose AdContext is still active. It records
 * the view's response id in the shared ref, then hands the banner ads manager three lambdas. The
 * lambdas supply custom targeting, a publisher-provided id and extra request-builder settings, and
 * they run only when the manager calls them. If the context is inactive, the view is destroyed and
 * onResult is never called.
 */
package com.torsano.modules.ads.admob

import com.torsano.modules.ads.registry.bindBannerAd
import com.torsano.domain.entities.ads.StorytellerAd
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.modules.ads.logger.DelegatingLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal class BannerAdBinder(
    private val adContext: AdContext,
    private val adView: AdManagerAdView,
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val gamModule: StorytellerGamModule,
    private val requestId: String,
    private val onResult: (StorytellerAdResult) -> Unit,
    private val requestInfo: StorytellerAdRequestInfo,
) {
    suspend fun bind() {
        if (!adContext.isActive) {
            DelegatingLogger.instance.warn("AdContext became inactive before banner ad binding")
            adView.destroy()
            return
        }

        // The id is set before bindBannerAd, so a click listener that reads the same ref can find
        // this banner's registry entry.
        responseIdRef.element = adView.responseInfo?.responseId

        val bannerAdsManager = gamModule.bannerAdsManagerLazy.get()

        // bind stays suspended until all coroutines started inside this scope finish, and their
        // failures reach the caller.
        coroutineScope {
            bannerAdsManager.bindBannerAd(
                buildCustomTargeting = { buildCustomTargeting(gamModule, requestInfo) },
                resolvePublisherId = { resolvePublisherId(gamModule) },
                configureAdRequest = { builder ->
                    configureAdRequestBuilder(gamModule, requestInfo, builder)
                },
                adView = adView,
                requestId = requestId,
                adSource = gamModule.googleAdSource.analyticsValue,
                onResult = onResult,
            )
        }
    }

    companion object {
        private fun buildCustomTargeting(
            gamModule: StorytellerGamModule,
            requestInfo: StorytellerAdRequestInfo,
        ): Map<String, String> {
            // With Map plus, tracking params override client pairs on equal keys. For example, a
            // client map {"a":"1"} plus tracking {"a":"2"} gives "a" = "2".
            return gamModule.clientKeyValuePairs() +
                gamModule.kvpProvider.get().buildTrackingParams(requestInfo)
        }

        private fun resolvePublisherId(gamModule: StorytellerGamModule): String? {
            return gamModule.publisherProvidedId()
        }

        private fun configureAdRequestBuilder(
            gamModule: StorytellerGamModule,
            requestInfo: StorytellerAdRequestInfo,
            builder: AdManagerAdRequest.Builder,
        ) {
            // All request-specific changes to the builder are made by gamModule, and this method
            // adds nothing of its own.
            gamModule.configureAdRequestBuilder(requestInfo, builder)
        }
    }
}
