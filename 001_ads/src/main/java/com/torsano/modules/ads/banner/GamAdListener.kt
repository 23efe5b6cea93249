/*
 * Handles Google Ad Manager callbacks for one ad request. A click can feed two channels: click
 * tracking for a bound native ad, launched on the native ads manager's scope, and a
 * BannerAdActionButtonTapped event sent to the banner flow registered under the banner response
 * id. A load failure goes to onError as a StorytellerAdLoadError with the mapped response info.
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
import kotlinx.coroutines.launch

internal class GamAdListener(
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val bannerResponseIdRef: Ref.ObjectRef<String?>,
    private val module: StorytellerGamModule,
    private val adUnitId: String,
    private val onError: (StorytellerAdLoadError) -> Unit,
) : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()
        responseIdRef.element?.let { responseId ->
            val nativeAdsManager = module.nativeAdsManagerLazy.get()
            GamLogger.info("Ad clicked")
            nativeAdsManager.scope.launch { nativeAdsManager.emitAdClicked(responseId) }
        }
        // This runs independently of the native branch, so one click does both when both refs hold
        // ids.
        bannerResponseIdRef.element?.let { bannerRespId ->
            val flowMap = module.bannerAdsManagerLazy.get().entries
            // If no flow is registered for this id, nothing is sent; tryEmit does not suspend, and
            // its result is ignored.
            flowMap[bannerRespId]?.tryEmit(BannerAdActionButtonTapped(bannerRespId))
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        GamLogger.warn("Failed to load gam ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}")
        val responseInfo =
            AdResponseMapper.toAdResponseInfo(adUnitId, loadAdError.responseInfo, module.googleAdSource.analyticsValue)
        onError(StorytellerAdLoadError(loadAdError.code, loadAdError.domain, loadAdError.message, responseInfo))
    }
}
