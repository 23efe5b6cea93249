/*
 * Binds a loaded Ad Manager native ad to its Storyteller placement, provided the ad context is
 * still active. The ad's response id is first stored in the shared Ref that click listeners read.
 * The request info then picks the path: stories requests run the story page's NativeAdBinder in
 * a new coroutine scope, and clips requests call the controller's runAdLoad (the clip page)
 * directly. Both paths get the same manager, analytics value, ad unit id and response info.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import com.torsano.modules.ads.media.AdController as NativeAdsManager
import com.torsano.modules.ads.media.NativeAdBinder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal suspend fun bindGamNativeAd(
    adContext: AdContext,
    nativeAd: NativeAd,
    responseIdRef: Ref.ObjectRef<String?>,
    module: StorytellerGamModule,
    requestInfo: StorytellerAdRequestInfo,
    adUnitId: String,
    onResult: (Any?) -> Unit,
) {
    // An inactive context means the ad is destroyed and the function returns without ever invoking
    // onResult.
    if (!adContext.isActive()) {
        GamLogger.warn("AdContext became inactive before native ad binding")
        nativeAd.destroy()
        return
    }
    // A null responseInfo leaves the Ref null, which makes later click callbacks skip tracking.
    responseIdRef.element = nativeAd.responseInfo?.responseId
    val nativeAdsManager: NativeAdsManager = module.nativeAdsManagerLazy.get()
    val responseInfo = nativeAd.responseInfo
    val sdkProviderValue = module.googleAdSource.analyticsValue
    when (requestInfo) {
        is StorytellerAdRequestInfo.StoriesAdRequestInfo -> {
            coroutineScope {
                NativeAdBinder(
                    adContext = adContext,
                    nativeAd = nativeAd,
                    presenter = nativeAdsManager,
                    adSource = sdkProviderValue,
                    placement = adUnitId,
                    responseInfo = responseInfo,
                    onAdCreated = onResult,
                ).bind()
            }
        }

        is StorytellerAdRequestInfo.ClipsAdRequestInfo -> {
            nativeAdsManager.runAdLoad(
                context = adContext,
                nativeAd = nativeAd,
                adUnitId = adUnitId,
                responseInfo = responseInfo,
                adSource = sdkProviderValue,
                onAdEvent = onResult,
            )
        }
    }
}
