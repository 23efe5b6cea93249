/*
 * Turns the video lifecycle callbacks from the Google Mobile Ads VideoController into player
 * restarts, layout changes and StorytellerGamAdAction events for one native ad. The Ref holders
 * are shared with the code that builds these callbacks, so flags such as wasPaused, wasVisible and
 * layoutAdjusted persist across calls. In fullscreen, pause, resume and mute changes are not
 * reported. Every event goes out through tryEmit with its result ignored, so an event the flow
 * cannot take at once is dropped.
 */
package com.torsano.modules.ads.media

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.views.AdViewHolder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.jvm.internal.Ref

class NativeAdVideoCallbacks(
    private val wasPaused: Ref.BooleanRef,
    private val lastPlayerAction: Ref.ObjectRef<StorytellerPlayerAction>,
    private val adKey: String,
    private val renderer: AdController,
    private val viewHolder: AdViewHolder,
    private val videoController: VideoController,
    private val actionFlow: MutableSharedFlow<StorytellerGamAdAction>,
    private val isFullscreen: Boolean,
    private val wasVisible: Ref.BooleanRef,
    private val layoutAdjusted: Ref.BooleanRef,
    private val hasVideo: Boolean,
    private val allowLayoutResize: Boolean,
    private val isTopAligned: Boolean,
    private val nativeAd: NativeAd,
    private val forceMediaFit: Boolean,
    private val adContext: AdContext,
) : VideoController.VideoLifecycleCallbacks() {

    /**
     * wasPaused is cleared first so that a pause recorded before the end does not turn into a
     * NativeAdResumed when the restarted video plays.
     */
    override fun onVideoEnd() {
        wasPaused.element = false
        val action = lastPlayerAction.element
        
        // Restarts only when the last action is Play, IDLE, or a Changed whose id equals adKey; a
        // Changed for another id, or any other action, leaves the video stopped.
        val shouldRestart = action == StorytellerPlayerAction.Play || action == StorytellerPlayerAction.IDLE || 
                            (action is StorytellerPlayerAction.Changed && action.id == adKey)
        
        if (shouldRestart) {
            DelegatingLogger.info("Video ended, restarting")
            renderer.playVideoAd(viewHolder, videoController, alignTopControllsDueToFilledAd = false)
            // The loop event is emitted straight after the call, without checking that playback
            // actually restarted.
            actionFlow.tryEmit(StorytellerGamAdAction.NativeAdVideoLooped)
        } else {
            DelegatingLogger.info("Video ended, not restarting because it's not playing")
        }
    }

    override fun onVideoPause() {
        DelegatingLogger.info("Video paused")
        // Only non-fullscreen pauses set wasPaused, so a fullscreen pause never leads to a later
        // NativeAdResumed.
        if (!isFullscreen) {
            wasPaused.element = true
            actionFlow.tryEmit(StorytellerGamAdAction.NativeAdPaused)
        }
    }

    override fun onVideoPlay() {
        DelegatingLogger.info("Video played")
        viewHolder.overlayView.visibility = View.GONE
        // Reapplies renderer.muted on every start, restarts after onVideoEnd included.
        videoController.mute(renderer.muted)
        
        // Clearing the flag pairs each NativeAdResumed with exactly one earlier NativeAdPaused.
        if (!isFullscreen && wasPaused.element) {
            wasPaused.element = false
            actionFlow.tryEmit(StorytellerGamAdAction.NativeAdResumed)
        }

        val isVertical = if (hasVideo) {
            AdViewUtils.adjustMediaAspect(viewHolder.mediaView, nativeAd.mediaContent, forceMediaFit)
        } else {
            false
        }
        // wasVisible only moves from false to true; once set, it blocks the resize below on every
        // later play.
        wasVisible.element = isVertical || wasVisible.element
        // layoutAdjusted becomes true only when the card was actually shrunk, so any false result
        // from the block means the resize is tried again on the next play.
        if (!layoutAdjusted.element && hasVideo && allowLayoutResize && !wasVisible.element) {
            // Shrinks the media card so that it ends 50px above the description.
            layoutAdjusted.element = run {
                val mediaView = viewHolder.mediaView
                val videoContent = viewHolder.storytellerVideoContent
                val descriptionContent = viewHolder.storytellerAdFragmentDescriptionContent

                // Returns false while the media view's parent is not a CardView or the description
                // has not been measured yet.
                val mediaCard = mediaView.parent as? CardView ?: return@run false
                if (descriptionContent.height <= 0) return@run false

                val videoContentBottom = videoContent.top + videoContent.height
                // availableHeight equals videoContent.height. Example: top 100, height 800 and
                // description top 700 give idealHeight 700 - 50 - 100 = 550, below 800, so the
                // target is 550.
                val availableHeight = videoContentBottom - videoContent.top
                val idealHeight = descriptionContent.top - 50 - videoContent.top

                val targetHeight =
                    if (availableHeight > 0 && idealHeight > 0 && idealHeight < availableHeight) {
                        idealHeight
                    } else {
                        0
                    }

                // The card is only ever shrunk; one already at or under the target is left alone.
                if (targetHeight > 0 && mediaCard.height > targetHeight) {
                    val mediaParams = (mediaCard.layoutParams as FrameLayout.LayoutParams).apply {
                        // Top gravity keeps the shortened card at the top of its parent, so the
                        // freed space opens above the description.
                        gravity = Gravity.TOP
                        height = targetHeight
                    }
                    mediaCard.layoutParams = mediaParams
                    true
                } else {
                    false
                }
            }
        }

        if (isTopAligned && allowLayoutResize) {
            AdViewUtils.injectBottomLeftControls(viewHolder.mediaView)
        }
    }

    /**
     * Syncs renderer.muted and the icons with a change made through Google's own controls; a
     * matching state, or fullscreen, updates and emits nothing.
     */
    override fun onVideoMute(isMuted: Boolean) {
        DelegatingLogger.info("Google controls mute state changed: $isMuted")
        if (!isFullscreen && isMuted != renderer.muted) {
            renderer.muted = isMuted
            renderer.applyMuteIcons(viewHolder, isMuted, adContext.uiTheme)
            actionFlow.tryEmit(StorytellerGamAdAction.MuteStateToggled(isMuted))
        }
    }
}
