/*
 * Handles AdMob callbacks for one native ad request. A click starts click tracking on the native
 * ads manager's scope, keyed by the response id that binding writes into the shared Ref. A load
 * failure reaches onError once, as a StorytellerAdLoadError carrying the mapped response info.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import com.torsano.modules.ads.mappers.LoadAdErrorMapper
import com.torsano.modules.ads.mappers.AdResponseMapper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class AdMobNativeAdListener(
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val module: StorytellerAdMobModule,
    private val errorReported: AtomicBoolean,
    private val adUnitId: String,
    private val onError: (StorytellerAdLoadError) -> Unit,
) : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()
        // Until binding sets the id, or when the response had none, a click is ignored and the
        // manager is never fetched.
        responseIdRef.element?.let { responseId ->
            val nativeAdsManager = module.nativeAdsManagerLazy.get()
            GamLogger.info("Ad clicked")
            nativeAdsManager.scope.launch { nativeAdsManager.emitAdClicked(responseId) }
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // Only the first error call swaps the flag from false to true; a second call sees true and
        // just logs.
        if (!errorReported.compareAndSet(false, true)) {
            GamLogger.warn("Ignoring duplicate AdMob native ad error callback")
            return
        }
        GamLogger.warn("Failed to load AdMob native ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}")
        val responseInfo =
            AdResponseMapper.toAdResponseInfo(adUnitId, loadAdError.responseInfo, module.googleAdSource.analyticsValue)
        onError(StorytellerAdLoadError(loadAdError.code, loadAdError.domain, loadAdError.message, responseInfo))
    }
}
