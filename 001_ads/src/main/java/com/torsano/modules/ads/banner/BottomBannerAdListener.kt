/*
 * Listens to a bottom banner ad's events. A click becomes a BannerAdActionButtonTapped action on
 * the manager's action flow, keyed by the response id. A load failure becomes a
 * StorytellerAdLoadError handed to onFailure. The response id comes from a Ref that a binding
 * lambda such as BottomBannerAdBindingLambda sets once it binds the view.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerGamAdAction.BannerAdActionButtonTapped
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import com.torsano.modules.ads.mappers.LoadAdErrorMapper
import com.torsano.modules.ads.mappers.AdResponseMapper
import kotlin.jvm.internal.Ref

/**
 * Forwards bottom banner ad clicks to the banner ads manager and reports load failures.
 */
class BottomBannerAdListener(
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val module: StorytellerGamModule,
    private val placementId: String,
    private val onFailure: (StorytellerAdLoadError) -> Unit
) : AdListener() {

    override fun onAdClicked() {
        super.onAdClicked()
        // A click is dropped when no response id has been recorded, and also when no action flow
        // is registered under that id.
        val responseId = responseIdRef.element ?: return
        module.bannerAdsManagerLazy.get()
            .entries[responseId]
            ?.tryEmit(BannerAdActionButtonTapped(responseId))
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // The formatted details only go to the log, while onFailure receives the raw code, domain
        // and message.
        val errorDetails = LoadAdErrorMapper.describeLoadError(loadAdError)
        GamLogger.warn("Failed to load bottom banner ad, error: $errorDetails")

        // The error's own response info is mapped together with this placement and the module's
        // analytics source, so failure reports can be traced to the placement.
        val adResponseInfo = AdResponseMapper.toAdResponseInfo(
            placementId,
            loadAdError.responseInfo,
            module.googleAdSource.analyticsValue
        )

        onFailure(
            StorytellerAdLoadError(
                code = loadAdError.code,
                domain = loadAdError.domain,
                message = loadAdError.message,
                responseInfo = adResponseInfo
            )
        )
    }
}
