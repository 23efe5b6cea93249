/*
 * Requests an Ad Manager banner and wraps its view into a StorytellerAd for a callback. The
 * request is built from the providers on every call, so changed key-value pairs or publisher ID
 * apply to the next load. After starting the load, it reads the view's response info and video
 * controller and registers a player-action flow under the response ID. It then builds a banner
 * whose poll hook drives the view and whose disposer unregisters the flow and destroys the view.
 */
package com.torsano.modules.ads.registry

import android.view.View
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.modules.ads.admob.AdRequests
import com.torsano.modules.ads.mappers.toPaidEvent
import com.torsano.modules.ads.mappers.AdResponseMapper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.UUID

internal class AdManagerBannerLoader(
    private val keyValuePairsProvider: () -> Map<String, String>,
    private val publisherIdProvider: () -> String?,
    private val configureBuilder: (AdManagerAdRequest.Builder) -> Unit,
    private val adView: AdManagerAdView,
    private val adUnitId: String,
    private val adSource: String,
    private val onAdCreated: (StorytellerAd) -> Unit,
    private val registry: RegistryMap
) {
    fun loadBanner() {
        val adRequest: AdManagerAdRequest = AdRequests.buildRequest(
            keyValuePairsProvider(),
            publisherIdProvider(),
            configureBuilder
        )
        adView.loadAd(adRequest)
        val adId = UUID.randomUUID().toString()
        // Read from the view right after loadAd; if it is null the ad is not registered and the
        // disposer skips removal.
        val nativeResponseId = adView.responseInfo?.responseId
        // One extra slot with DROP_OLDEST makes tryEmit always succeed, keeping only the newest
        // unread action for a slow collector.
        val playerActionFlow = MutableSharedFlow<StorytellerPlayerAction>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        nativeResponseId?.let { registry.entries[it] = playerActionFlow }
        // Captured once here and passed to the banner as a fixed value.
        val creativeHasVideo = adView.videoController.hasVideoContent()
        val storytellerBanner = StorytellerStandardAd.BannerStandardAd(
            id = adId,
            view = adView,
            playerActionFlow = playerActionFlow.asSharedFlow(),
            pollPlayerAction = { playerAction ->
                if (playerAction == StorytellerPlayerAction.Play) {
                    adView.resume()
                } else if (playerAction is StorytellerPlayerAction.Pause) {
                    adView.pause()
                } else if (playerAction is StorytellerPlayerAction.Restart) {
                    adView.resume()
                    adView.visibility = View.VISIBLE
                    adView.isEnabled = true
                } else if (playerAction is StorytellerPlayerAction.Finished) {
                    // Finished hides and disables the view; the Restart branch above restores
                    // both.
                    adView.pause()
                    adView.visibility = View.GONE
                    adView.isEnabled = false
                }
            },
            hasVideo = creativeHasVideo,
            disposer = {
                // Unregister only while the entry still belongs to this ad's flow
                if (nativeResponseId != null) {
                    registry.entries.remove(nativeResponseId, playerActionFlow)
                }
                adView.destroy()
            }
        )
        // The listener looks up onPaidEvent on each event, so a handler set on the banner after
        // this call still receives later events.
        adView.setOnPaidEventListener { adValue ->
            storytellerBanner.onPaidEvent?.invoke(adValue.toPaidEvent(adUnitId))
        }
        val storytellerAd = StorytellerAd.createBannerAd(
            id = adId,
            banner = storytellerBanner,
            nativeResponseId = nativeResponseId,
            adResponseInfo = AdResponseMapper.toAdResponseInfo(adUnitId, adView.responseInfo, adSource)
        )
        onAdCreated(storytellerAd)
    }
}

/** Loads a GAM banner into [adView] and registers its action flow in this registry. */
internal fun RegistryMap.bindBannerAd(
    buildCustomTargeting: () -> Map<String, String>,
    resolvePublisherId: () -> String?,
    configureAdRequest: (AdManagerAdRequest.Builder) -> Unit,
    adView: AdManagerAdView,
    requestId: String,
    adSource: String,
    onResult: (StorytellerAd) -> Unit,
) = AdManagerBannerLoader(buildCustomTargeting, resolvePublisherId, configureAdRequest, adView, requestId, adSource, onResult, this).loadBanner()
