/*
 * Starts ad video playback after a delay the caller sets, reapplies the controller's mute setting,
 * and can make one extra attempt.
 */
package com.torsano.modules.ads.media

import com.google.android.gms.ads.VideoController
import kotlinx.coroutines.delay

class DelayedPlaybackTask(
    private val delayMillis: Long,
    private val videoController: VideoController,
    private val controller: NativeAdLayoutController,
    private val retryIfNotPlaying: Boolean,
    private val onRetry: (() -> Unit)?,
) {
    suspend fun run() {
        delay(delayMillis)

        // Each play call is followed by mute, so both attempts use the controller's current muted
        // value.
        videoController.play()
        videoController.mute(controller.muted)

        // Retry once after a short delay
        if (retryIfNotPlaying && videoController.playbackState != 1) {
            // onRetry runs before the extra 350 ms wait, so callers can react before the second
            // play.
            onRetry?.invoke()
            delay(350)
            videoController.play()
            videoController.mute(controller.muted)
        }
    }
}
