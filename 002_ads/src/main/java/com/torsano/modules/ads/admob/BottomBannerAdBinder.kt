/*
 * Binds a loaded AdManagerAdView used as a bottom banner, following the same steps as
 * BannerAdBinder with its own warning text. It checks that the AdContext is active and stores the
 * view's response id in the shared ref. It then passes bindBannerAd deferred lambdas for
 * targeting, publisher id and builder settings, which read gamModule and requestInfo only when the
 * manager calls them. An inactive context ends the call with the view destroyed and no result
 * reported.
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

internal class BottomBannerAdBinder(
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
            DelegatingLogger.instance.warn("AdContext became inactive before bottom banner ad binding")
            // The view is destroyed on the early-return path, so it is not left alive after
            // binding is abandoned.
            adView.destroy()
            return
        }

        // A null responseInfo leaves the ref null, and a listener reading this ref then ignores
        // clicks.
        responseIdRef.element = adView.responseInfo?.responseId

        val bannerAdsManager = gamModule.bannerAdsManagerLazy.get()

        // coroutineScope makes bind wait for every child coroutine started during binding, and it
        // rethrows their errors.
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
            // Keys from buildTrackingParams replace equal client keys. For example, {"k":"x"} +
            // {"k":"y"} yields "k" = "y".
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
            // The builder is changed only through gamModule, using the same requestInfo that was
            // passed to the binder.
            gamModule.configureAdRequestBuilder(requestInfo, builder)
        }
    }
}
