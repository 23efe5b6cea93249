/*
 * Handles the AdMob callbacks for one banner AdView load. The loaded flag and the response id ref
 * are shared with the code that creates the view, and the flag lets only the first loaded or
 * failed callback go ahead. A successful load records the response id, which later keys click
 * events, and then binds the view through the banner ads manager on the module scope. A failure
 * destroys the view and reports a mapped StorytellerAdLoadError.
 */
package com.torsano.modules.ads.banner

import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.ads.cache.bindAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import com.torsano.modules.ads.mappers.LoadAdErrorMapper
import com.torsano.modules.ads.mappers.AdResponseMapper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerAdListener(
    private val adContext: AdContext,
    private val adView: AdView,
    private val loadedFlag: AtomicBoolean,
    private val responseId: Ref.ObjectRef<String?>,
    private val module: StorytellerAdMobModule,
    private val adUnitId: String,
    private val onLoadedCallback: (StorytellerAd) -> Unit,
    private val onFailure: (StorytellerAdLoadError) -> Unit
) : AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()
        // This check runs before the flag is touched, so a load that arrives after the context
        // went inactive only destroys the view and leaves the flag unset.
        if (!adContext.isActive) {
            GamLogger.warn("Dropping AdMob banner ad because AdContext became inactive")
            adView.destroy()
            return
        }
        if (!loadedFlag.compareAndSet(false, true)) {
            GamLogger.warn("Ignoring duplicate AdMob banner ad loaded callback")
            return
        }
        // The id is stored in the shared ref; if the response has no id, later clicks are ignored.
        responseId.element = adView.responseInfo?.responseId
        GamLogger.info("AdMob banner ad loaded, response id: ${responseId.element}")

        module.scope.launch {
            // The launched block may run after the context has gone inactive, so the check is
            // repeated before binding.
            if (!adContext.isActive) {
                GamLogger.warn("AdContext became inactive before AdMob banner ad binding")
                adView.destroy()
                return@launch
            }
            module.bannerAdsManagerLazy.get().bindAd(
                adView,
                adUnitId,
                module.googleAdSource.analyticsValue,
                onLoadedCallback
            )
        }
    }

    override fun onAdClicked() {
        super.onAdClicked()
        // A click is forwarded only when a response id was recorded and an action flow exists
        // under that id.
        responseId.element?.let { bindingId ->
            val bannerAdsManager = module.bannerAdsManagerLazy.get()
            GamLogger.info("AdMob banner ad clicked: $bindingId")
            bannerAdsManager.entries[bindingId]?.tryEmit(
                StorytellerGamAdAction.BannerAdActionButtonTapped(bindingId)
            )
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        if (!loadedFlag.compareAndSet(false, true)) {
            GamLogger.warn("Ignoring duplicate AdMob banner ad error callback")
            return
        }
        GamLogger.warn(
            "Failed to load AdMob banner ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}"
        )
        adView.destroy()
        // The response info from the error is mapped with the ad unit and the source analytics
        // value, so the reported failure carries it.
        val responseInfo =
            AdResponseMapper.toAdResponseInfo(
                adUnitId,
                loadAdError.responseInfo,
                module.googleAdSource.analyticsValue
            )
        onFailure(
            StorytellerAdLoadError(
                code = loadAdError.code,
                domain = loadAdError.domain,
                message = loadAdError.message,
                responseInfo = responseInfo
            )
        )
    }
}
