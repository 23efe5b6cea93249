/*
 * Binds a loaded NativeAd once its AdContext is known to be active. It first writes the ad's
 * response id into the shared ref so click handling can find it. It then sends the ad to the
 * stories or clips path of the native ads manager, depending on the request type. If the context
 * is no longer active, the ad is destroyed and onResult is never called.
 */
package com.torsano.modules.ads.admob

import com.torsano.domain.entities.ads.StorytellerAd
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.modules.ads.logger.DelegatingLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal class NativeAdBinder(
    private val adContext: AdContext,
    private val nativeAd: NativeAd,
    private val responseIdRef: Ref.ObjectRef<String?>,
    private val gamModule: StorytellerGamModule,
    private val requestInfo: StorytellerAdRequestInfo,
    private val requestId: String,
    private val onResult: (StorytellerAdResult) -> Unit,
) {
    suspend fun bind() {
        if (!adContext.isActive) {
            DelegatingLogger.instance.warn("AdContext became inactive before native ad binding")
            // The ad is destroyed here because nothing else takes ownership of it once binding is
            // abandoned.
            nativeAd.destroy()
            return
        }

        // This is stored before binding so that clicks during or after binding resolve to this ad.
        // It stays null when the ad has no responseInfo.
        responseIdRef.element = nativeAd.responseInfo?.responseId

        val nativeAdsManager = gamModule.nativeAdsManagerLazy.get()
        val responseInfo = nativeAd.responseInfo
        val adSource = gamModule.googleAdSource.analyticsValue

        when (requestInfo) {
            is StorytellerAdRequestInfo.StoriesAdRequestInfo -> {
                // coroutineScope keeps bind suspended until every coroutine started inside it
                // finishes, and it rethrows any of their failures to the caller.
                coroutineScope {
                    nativeAdsManager.bindStoriesAd(
                        adContext = adContext,
                        nativeAd = nativeAd,
                        adSource = adSource,
                        requestId = requestId,
                        responseInfo = responseInfo,
                        onResult = onResult,
                    )
                }
            }

            is StorytellerAdRequestInfo.ClipsAdRequestInfo -> {
                // The clips path runs directly in the caller's coroutine, with no extra scope
                // around it.
                nativeAdsManager.runAdLoad(adContext, nativeAd, requestId, responseInfo, adSource, onResult)
            }
        }
    }
}
