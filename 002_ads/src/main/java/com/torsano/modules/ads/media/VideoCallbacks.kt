/*
 * Reacts to native video lifecycle events by restarting playback, driving the progress bar and
 * rebinding the view holder. With custom controls, the end of a video schedules a delayed replay
 * through the host. Without them, end, pause and play are turned into progress reset, pause and
 * resume actions on the shared flow. Callbacks are read from Ref cells when they run, so a lambda
 * stored after construction is still the one invoked.
 */
package com.torsano.modules.ads.media

import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.databinding.AdViewHolder as StoryAdViewHolder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** Coordinates playback state, progress updates, and restart behavior for native video ads. */
internal class VideoCallbacks(
    private val customControls: Boolean,
    private val host: NativeAdLayoutController,
    private val videoController: VideoController,
    private val actions: MutableSharedFlow<StorytellerGamAdAction>,
    private val holder: StoryAdViewHolder,
    private val nativeAd: NativeAd,
    private val isAdMob: Boolean,
    private val resetCallbackRef: Ref.ObjectRef<(() -> Unit)?>,
    private val progressCallbackRef: Ref.ObjectRef<StoryMediaControlPassThroughState?>,
) : VideoController.VideoLifecycleCallbacks() {
    override fun onVideoEnd() {
        DelegatingLogger.info("Video ended, restarting video")
        if (customControls) {
            val controller = videoController
            val delayJob =
                host.scope.launch {
                    // The restart runs 500 ms after the end event; the controller may be null and
                    // is passed through unchanged.
                    DelayedPlaybackTask(500L, controller, host, false, null).run()
                }
            // Only the latest restart job per controller stays alive.
            val previous = host.videoJobs.put(controller, delayJob)
            previous?.cancel()
        } else {
            DelegatingLogger.info("Custom controls disabled, resetting progress bar")
            // This reset action goes out only when custom controls are off.
            host.scope.launch { NativeAdEndEmitter(actions).emitEnd() }
        }
    }

    override fun onVideoPause() {
        super.onVideoPause()
        DelegatingLogger.info("Video paused")
        if (!customControls) {
            DelegatingLogger.info("Custom controls disabled, pausing progress bar")
            host.scope.launch { NativeAdPausedEmitter(actions).emitPaused() }
        }
    }

    override fun onVideoPlay() {
        super.onVideoPlay()
        NativeAdBinder.adjustMediaAspect(holder, nativeAd, isAdMob)

        // The reset callback runs twice, on the next frame and again 250 ms later, each time
        // reading whatever lambda the cell holds at that moment.
        holder.view.post { runPostedCallback(resetCallbackRef) }
        holder.view.postDelayed({ runDelayedCallback(resetCallbackRef) }, 250L)

        NativeAdBinder.resolveMediaControlState(host, customControls, holder, progressCallbackRef)
        // With no current page the video is paused as soon as it plays; otherwise the progress bar
        // resumes only when custom controls are off.
        if (host.currentPageId == null) {
            videoController?.pause()
        } else if (!customControls) {
            DelegatingLogger.info("Custom controls disabled, resuming progress bar")
            host.scope.launch { NativeAdResumedEmitter(actions).emitResumed() }
        }
    }

    override fun onVideoMute(isMuted: Boolean) {
        // A mute change only re-resolves the web view and leaves playback state alone.
        NativeAdBinder.resolveMediaControlState(host, customControls, holder, progressCallbackRef)
    }

    private companion object {
        fun runPostedCallback(ref: Ref.ObjectRef<(() -> Unit)?>) {
            ref.element?.invoke()
        }

        fun runDelayedCallback(ref: Ref.ObjectRef<(() -> Unit)?>) {
            ref.element?.invoke()
        }
    }
}
