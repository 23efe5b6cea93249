/*
 * Creates a banner AdView for one ad unit and starts its load, provided the ad context is still
 * active. A fresh flag and response id ref are shared with the view's listener, which calls
 * onResult when the ad is bound and onError when loading fails. onError is also used when the
 * context is already inactive. The request comes from the module, and onLoaded receives the ad
 * unit id before loadAd is called.
 */
package com.torsano.modules.ads.banner

import com.torsano.domain.entities.ads.StorytellerAd
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean

internal object BannerLoadCoroutine{
    fun load(
        adContext: AdContext,
        onError: (StorytellerAdLoadError) -> Unit,
        module: StorytellerAdMobModule,
        onLoaded: (String) -> Unit,
        adUnitId: String,
        adSize: AdSize,
        onResult: (StorytellerAd) -> Unit
    ) {
        if (!adContext.isActive) {
            GamLogger.warn("AdContext became inactive before loading AdMob banner ad")
            onError(
                StorytellerAdLoadError(
                    message = "AdContext became inactive"
                )
            )
            return
        }

        // A new flag is made for each load, so duplicate-callback suppression never spans two
        // views.
        val loadedFlag = AtomicBoolean(false)
        val responseId = Ref.ObjectRef<String?>()
        val adView = AdView(adContext.context).apply {
            this.adUnitId = adUnitId
            setAdSize(adSize)
            adListener = BannerAdListener(
                adContext = adContext,
                adView = this,
                loadedFlag = loadedFlag,
                responseId = responseId,
                module = module,
                adUnitId = adUnitId,
                onLoadedCallback = onResult,
                onFailure = onError
            )
        }
        val adRequest = module.buildAdRequest()
        onLoaded(adUnitId)
        adView.loadAd(adRequest)
    }
}
