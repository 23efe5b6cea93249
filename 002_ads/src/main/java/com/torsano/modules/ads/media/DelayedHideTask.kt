/*
 * After a 50 ms pause, hides the call-to-action state unless the ad root is still on screen.
 */
package com.torsano.modules.ads.media

import android.graphics.Rect
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAdView
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.databinding.AdViewHolder
import kotlinx.coroutines.delay

class DelayedHideTask(
    private val rootView: NativeAdView,
    private val controller: NativeAdLayoutController,
    private val holder: AdViewHolder,
    private val videoController: VideoController?,
) {
    suspend fun run() {
        delay(50)
        // Both checks are needed: isShown covers the visibility of ancestors, while
        // getGlobalVisibleRect returns false when no part of the view lies in the visible screen
        // area.
        if (
            rootView.isShown &&
            rootView.getGlobalVisibleRect(Rect())
        ) {
            DelegatingLogger.info("Skip delayed hide for story ad: root is still visible on screen")
            return
        }
        controller.hideCallToActionState(holder, videoController)
    }
}
