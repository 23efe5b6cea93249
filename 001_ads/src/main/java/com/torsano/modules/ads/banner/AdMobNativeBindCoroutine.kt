/*
 * Binds a loaded AdMob native ad to its Storyteller placement, but only while the ad context is
 * still active. It first stores the ad's response id in the shared Ref that click callbacks read.
 * The request info then picks the path: stories requests run the story page's NativeAdBinder in
 * a new coroutine scope, and clips requests go straight to the controller's runAdLoad (the clip
 * page). The caller gets results only through onResult.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import com.torsano.modules.ads.media.AdController as NativeAdsManager
import com.torsano.modules.ads.media.NativeAdBinder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal suspend fun bindAdMobNativeAd(
    adContext: AdContext,
    nativeAd: NativeAd,
    responseIdRef: Ref.ObjectRef<String?>,
    module: StorytellerAdMobModule,
    requestInfo: StorytellerAdRequestInfo,
    adUnitId: String,
    onResult: (Any?) -> Unit,
) {
    // If the context is gone, the ad is destroyed and onResult is never called, so the caller gets
    // no result on this path.
    if (!adContext.isActive()) {
        GamLogger.warn("AdContext became inactive before AdMob native ad binding")
        nativeAd.destroy()
        return
    }
    responseIdRef.element = nativeAd.responseInfo?.responseId
    GamLogger.info("AdMob native ad loaded, response id: ${responseIdRef.element}")

    val nativeAdsManager: NativeAdsManager = module.nativeAdsManagerLazy.get()
    val responseInfo = nativeAd.responseInfo
    val sdkProviderValue = module.googleAdSource.analyticsValue

    when (requestInfo) {
        is StorytellerAdRequestInfo.StoriesAdRequestInfo -> {
            // coroutineScope suspends this function until the binder and any children it launches
            // finish, and it rethrows their failure.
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
