/*
 * Binds a loaded AdMob native ad through the native ads manager, provided the ad context is still
 * active. It saves the ad's response ID into a shared reference; `NativeAdListener` reads the same
 * reference to route clicks. The kind of request info then decides the path: clip requests go
 * through `runAdLoad` and story requests through `bindStoriesAd`.
 */
package com.torsano.modules.ads.admob

import com.torsano.domain.entities.ads.StorytellerAd
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.logger.DelegatingLogger
import kotlin.jvm.internal.Ref

internal class NativeAdHandler(
  private val adContext: AdContext,
  private val ad: NativeAd,
  private val responseIdRef: Ref.ObjectRef<String?>,
  private val module: StorytellerAdMobModule,
  private val info: StorytellerAdRequestInfo,
  private val adUnitId: String,
  private val onAdCreated: (StorytellerAd) -> Unit
) {
  suspend fun handle() {
    // If the context has ended, the ad is destroyed and the response ID is left unset, so later
    // clicks on it are ignored.
    if (!adContext.isActive) {
      DelegatingLogger.instance.warn("AdContext became inactive before AdMob native ad binding")
      ad.destroy()
      return
    }
    val adInfo = ad.responseInfo
    // The ID is written before either manager call, so a click during binding can already find it.
    responseIdRef.element = adInfo?.responseId

    DelegatingLogger.instance.info("AdMob native ad loaded, response id: ${responseIdRef.element}")

    val manager = module.nativeAdsManagerLazy.get()
    val analyticsValue = module.googleAdSource.analyticsValue

    // The two branches differ only in which manager method is called and in the parameter name for
    // the response info.
    when (info) {
      is StorytellerAdRequestInfo.ClipsAdRequestInfo -> {
        manager.runAdLoad(adContext, ad, adUnitId, adInfo, analyticsValue, onAdCreated)
      }

      is StorytellerAdRequestInfo.StoriesAdRequestInfo -> {
        manager.bindStoriesAd(adContext, ad, analyticsValue, adUnitId, adInfo, onAdCreated)
      }
    }
  }
}
