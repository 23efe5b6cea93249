/*
 * Loads one AdMob banner into a new AdView and hands it to the banner ads manager once it arrives.
 * `load` checks that the ad context is still active, attaches a listener, reports the ad unit
 * through `onRequest` and then starts the request. A shared completion flag lets only the first
 * load or failure callback take effect. The response ID captured on load is what later routes
 * click events to the manager's entry for that ad.
 */
package com.torsano.modules.ads.admob

import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.ads.cache.bindAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.modules.ads.mappers.LoadAdErrorMapper
import com.torsano.modules.ads.logger.DelegatingLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

internal class BannerAdLoader(
  private val adContext: AdContext,
  private val onLoadError: (StorytellerAdLoadError) -> Unit,
  private val module: StorytellerAdMobModule,
  private val onRequest: (String) -> Unit,
  private val adUnitId: String,
  private val adSize: AdSize,
  private val onAdCreated: (StorytellerAd) -> Unit
) {

  /**
   * Returns at once with a load error if the context is inactive; otherwise every outcome arrives
   * later through the listener callbacks.
   */
  fun load() {
    if (!adContext.isActive) {
      DelegatingLogger.instance.warn("AdContext became inactive before loading AdMob banner ad")
      onLoadError(
        StorytellerAdLoadError(
          message = "AdContext became inactive"
        )
      )
      return
    }

    // Ensures only the first load/failure callback is handled
    val completed = AtomicBoolean(false)
    // Stays null until a load succeeds, so a click before a load, or after a failure, emits
    // nothing.
    var responseId: String? = null
    val adView = AdView(adContext.context)
    adView.adUnitId = adUnitId
    adView.setAdSize(adSize)

    // The listener is set before `loadAd` runs, so no callback from the request can be missed.
    adView.adListener = object : AdListener() {
      override fun onAdLoaded() {
        super.onAdLoaded()
        // An ad that arrives after the context has ended is destroyed without binding and without
        // touching the completion flag.
        if (!adContext.isActive) {
          DelegatingLogger.instance.warn("Dropping AdMob banner ad because AdContext became inactive")
          adView.destroy()
          return
        }
        if (!completed.compareAndSet(false, true)) {
          DelegatingLogger.instance.warn("Ignoring duplicate AdMob banner ad loaded callback")
          return
        }

        responseId = adView.responseInfo?.responseId
        DelegatingLogger.instance.info("AdMob banner ad loaded, response id: $responseId")
        // Activity is checked again inside the coroutine because the context can end between the
        // callback and the moment the launched work runs.
        module.scope.launch {
          if (!adContext.isActive) {
            DelegatingLogger.instance.warn("AdContext became inactive before AdMob banner ad binding")
            adView.destroy()
            return@launch
          }
          module.bannerAdsManagerLazy.get().bindAd(
            adView = adView,
            adUnitId = adUnitId,
            analyticsValue = module.googleAdSource.analyticsValue,
            onAdCreated = onAdCreated
          )
        }
      }

      override fun onAdClicked() {
        super.onAdClicked()
        // The tap is sent only if the manager holds an entry under this response ID; otherwise
        // `?.` drops it.
        responseId?.let {
          val manager = module.bannerAdsManagerLazy.get()
          DelegatingLogger.instance.info("AdMob banner ad clicked: $it")
          manager.entries[it]?.tryEmit(
            StorytellerGamAdAction.BannerAdActionButtonTapped(it)
          )
        }
      }

      override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        if (!completed.compareAndSet(false, true)) {
          DelegatingLogger.instance.warn("Ignoring duplicate AdMob banner ad error callback")
          return
        }

        DelegatingLogger.instance
          .warn("Failed to load AdMob banner ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}")
        // The view is destroyed before the error is reported, so nothing built from the error
        // callback keeps a dead AdView.
        adView.destroy()
        val rawAdResponseInfo =
          AdResponseMapper.toAdResponseInfo(adUnitId, loadAdError.responseInfo, module.googleAdSource.analyticsValue)
        onLoadError(
          StorytellerAdLoadError(
            code = loadAdError.code,
            domain = loadAdError.domain,
            message = loadAdError.message,
            responseInfo = rawAdResponseInfo
          )
        )
      }
    }

    val request = module.buildAdRequest()
    // `onRequest` fires before the request starts, so any request bookkeeping exists before a
    // callback can report on it.
    onRequest(adUnitId)
    adView.loadAd(request)
  }
}
