/*
 * Reports clicks and load failures for one ad request that can produce either a native ad or a
 * banner. Each click path reads a response id from a shared ref and does nothing while that ref
 * still holds null, so clicks count only after the id has been stored there. A failure is logged,
 * turned into a StorytellerAdLoadError that carries analytics response info for this request, and
 * passed to onAdLoadError.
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
import kotlinx.coroutines.launch

internal class GamAdListener(
    private val nativeResponseId: Ref.ObjectRef<String?>,
    private val bannerResponseId: Ref.ObjectRef<String?>,
    private val gamModule: StorytellerGamModule,
    private val adRequestId: String,
    private val onAdLoadError: (StorytellerAdLoadError) -> Unit,
) : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()

        // Track native ad click
        nativeResponseId.element?.let { responseId ->
            val nativeAdsManager = gamModule.nativeAdsManagerLazy.get()
            DelegatingLogger.instance.info("Ad clicked")
            // onAdClicked is not a suspend function, so the emit is launched on the manager's own
            // scope and does not block the callback.
            nativeAdsManager.scope.launch {
                nativeAdsManager.emitAdClicked(responseId)
            }
        }

        // Track banner ad click
        bannerResponseId.element?.let { responseId ->
            gamModule.bannerAdsManagerLazy.get().entries[responseId]
                ?.tryEmit(StorytellerGamAdAction.BannerAdActionButtonTapped(responseId))
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)

        DelegatingLogger.instance.warn(
            "Failed to load gam ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}",
        )

        // The error's responseInfo is tagged with this request id and the Google ad source value,
        // so the failure can be matched to its request in analytics.
        val adResponseInfo = AdResponseMapper.toAdResponseInfo(adRequestId, loadAdError.responseInfo, gamModule.googleAdSource.analyticsValue)

        // Notify on ad load failure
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
