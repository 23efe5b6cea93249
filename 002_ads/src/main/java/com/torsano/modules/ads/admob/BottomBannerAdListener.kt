/*
 * Handles clicks and load failures for a bottom banner request. A click is sent as a
 * BannerAdActionButtonTapped action into the banner registry flow for the response id stored in
 * the shared ref. A failure is logged and mapped to a StorytellerAdLoadError with response info
 * tagged by this request id, then passed to onAdLoadError.
 */
package com.torsano.modules.ads.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.modules.ads.mappers.LoadAdErrorMapper
import kotlin.jvm.internal.Ref

internal class BottomBannerAdListener(
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val gamModule: StorytellerGamModule,
    private val requestId: String,
    private val onAdLoadError: (StorytellerAdLoadError) -> Unit,
) : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()
        // If the ref is still null, or the registry has no entry for the id, the click is silently
        // dropped.
        responseIdRef.element?.let { responseId ->
            gamModule.bannerAdsManagerLazy.get().entries[responseId]
                ?.tryEmit(StorytellerGamAdAction.BannerAdActionButtonTapped(responseId))
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)

        DelegatingLogger.instance.warn(
            "Failed to load bottom banner ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}",
        )

        // The error's responseInfo is tied to this request id and the Google ad source so the
        // failure can be reported in analytics.
        val adResponseInfo = AdResponseMapper.toAdResponseInfo(requestId, loadAdError.responseInfo, gamModule.googleAdSource.analyticsValue)

        onAdLoadError(
            StorytellerAdLoadError(
                code = loadAdError.code,
                domain = loadAdError.domain,
                message = loadAdError.message,
                responseInfo = adResponseInfo,
            ),
        )
    }
}
