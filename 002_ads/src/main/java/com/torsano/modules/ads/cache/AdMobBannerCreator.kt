/*
 * Wraps an already loaded AdMob banner view into a StorytellerAd and passes it to a callback. Each
 * call gives the ad a fresh random ID and a player-action flow, registered under the view's
 * response ID so the flow can be found by that ID. The ad's poll hook maps player actions onto the
 * view's pause, resume, visibility and enabled state. Its disposer removes the registration and
 * destroys the view.
 */
package com.torsano.modules.ads.cache

import android.view.View
import com.google.android.gms.ads.AdView
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.mappers.toPaidEvent
import com.torsano.modules.ads.mappers.AdResponseMapper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.UUID

internal class AdMobBannerCreator(
    private val adView: AdView,
    private val adUnitId: String,
    private val adSource: String,
    private val onAdCreated: (StorytellerAd) -> Unit,
    private val registry: ConcurrentMapHolder
) {
    fun createBannerAd() {
        val adId = UUID.randomUUID().toString()
        // Null when the view has no response info; then no registry entry is made and the disposer
        // skips removal.
        val nativeResponseId = adView.responseInfo?.responseId

        // With no replay and one extra slot that drops the oldest value, tryEmit never fails and
        // at most one pending action waits for a slow collector. Actions emitted while nobody
        // collects are lost.
        val playerActionFlow = MutableSharedFlow<StorytellerPlayerAction>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

        // A later ad with the same response ID overwrites this entry, which is why the disposer
        // removes by both key and value.
        nativeResponseId?.let { registry.entries[it] = playerActionFlow }

        DelegatingLogger.instance.info("AdMob banner ad ready, creating StorytellerAd with id: $adId")

        val banner = StorytellerStandardAd.BannerStandardAd(
            id = adId,
            view = adView,
            playerActionFlow = playerActionFlow.asSharedFlow(),
            pollPlayerAction = { playerAction ->
                if (playerAction == StorytellerPlayerAction.Play) {
                    DelegatingLogger.instance.info("AdMob banner: Play action received")
                    adView.resume()
                } else if (playerAction is StorytellerPlayerAction.Pause) {
                    DelegatingLogger.instance.info("AdMob banner: Pause action received")
                    adView.pause()
                } else if (playerAction is StorytellerPlayerAction.Restart) {
                    DelegatingLogger.instance.info("AdMob banner: Restart action received")
                    adView.resume()
                    // Restart undoes what Finished does: after resuming, the view is shown and
                    // enabled again.
                    adView.visibility = View.VISIBLE
                    adView.isEnabled = true
                } else if (playerAction is StorytellerPlayerAction.Finished) {
                    DelegatingLogger.instance.info("AdMob banner: Finished action received")
                    adView.pause()
                    adView.visibility = View.GONE
                    adView.isEnabled = false
                }
            },
            hasVideo = false,
            disposer = {
                // Unregister only while the entry still belongs to this ad's flow
                if (nativeResponseId != null) {
                    registry.entries.remove(nativeResponseId, playerActionFlow)
                }
                DelegatingLogger.instance.info("Disposing AdMob banner ad: $adId")
                adView.destroy()
            }
        )
        // Set after the banner exists because the listener reads its onPaidEvent; when that
        // handler is null the paid event is dropped.
        adView.setOnPaidEventListener { adValue ->
            banner.onPaidEvent?.invoke(adValue.toPaidEvent(adUnitId))
        }
        val storytellerAd =
            StorytellerAd.createBannerAd(
                id = adId,
                banner = banner,
                nativeResponseId = nativeResponseId,
                adResponseInfo = AdResponseMapper.toAdResponseInfo(
                    adUnitId,
                    adView.responseInfo,
                    adSource
                )
            )

        onAdCreated(storytellerAd)
    }
}

/** Wraps a loaded AdMob banner as a host ad and registers its action flow in this holder. */
internal fun ConcurrentMapHolder.bindAd(adView: AdView, adUnitId: String, analyticsValue: String, onAdCreated: (StorytellerAd) -> Unit) =
    AdMobBannerCreator(adView, adUnitId, analyticsValue, onAdCreated, this).createBannerAd()
