/*
 * Helpers for laying out native ad media: a depth-first search for the first usable image,
 * resizing the media card to the content's aspect ratio, and injecting CSS into the ad's WebView
 * to move its playback controls. Each helper keeps no state and works only on the views passed in,
 * so it must run on the main thread once those views exist.
 */
package com.torsano.modules.ads.media

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.MediaView
import com.torsano.modules.ads.R
import com.torsano.modules.ads.logger.DelegatingLogger
import java.util.Stack
import kotlin.math.abs
import kotlin.math.roundToInt

object AdViewUtils {

    // Overlay views that are skipped when searching for the ad's image
    val hiddenViewIds: Set<Int> =
        setOf(
            R.id.storyteller_clipFragment_playBtn,
            R.id.storyteller_adFragment_header_image,
            R.id.storyteller_adFragment_muteBtn,
            R.id.storyteller_adFragment_muteBtn_action,
            R.id.storyteller_adFragment_muteBtn_action_placeholder,
            R.id.storyteller_storyFragment_hintGradient_top,
            R.id.storyteller_adFragment_left_edge,
            R.id.storyteller_adFragment_header_left_edge,
            R.id.overlay,
        )

    /**
     * Returns the first ImageView whose id is not an overlay. ViewGroups are only expanded, and
     * null children are popped and skipped. Children are pushed in order, so the last child of
     * each group is searched first.
     */
    fun findFirstImage(root: View): ImageView? {
        val stack = Stack<View?>()
        stack.push(root)

        while (!stack.isEmpty()) {
            val view = stack.pop()

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    stack.push(view.getChildAt(i))
                }
                continue
            }

            if (view is ImageView && view.id !in hiddenViewIds) return view
        }

        return null
    }

    /**
     * Sets the card's height to width / aspectRatio, capped by the height of the card's parent,
     * and returns true only when it changed the layout params. Without allowAnyAspect, only ratios
     * above 1 qualify. Example: a width of 1080 and a ratio of 1.5 give 720, and a parent 600 tall
     * caps that to 600.
     */
    fun adjustMediaAspect(
        mediaView: View,
        content: MediaContent?,
        allowAnyAspect: Boolean
    ): Boolean {
        if (content == null) return false

        val aspectRatio = content.aspectRatio
        val ineligible = if (allowAnyAspect) aspectRatio <= 0f else aspectRatio <= 1f
        if (ineligible) return false

        val container = mediaView.parent as? CardView ?: return false
        val width = container.width
        if (width <= 0) return false

        val targetHeight = (width / aspectRatio)
            .roundToInt()
            .coerceAtLeast(1)
            .let { measured ->
                val parentHeight = (container.parent as? View)?.height ?: 0
                if (parentHeight > 0) measured.coerceAtMost(parentHeight) else measured
            }

        // Uses the measured height and falls back to the requested height in the layout params; 0
        // means unknown, which always forces an update.
        val currentHeight = when {
            container.height > 0 -> container.height
            container.layoutParams?.height ?: 0 > 0 -> container.layoutParams?.height ?: 0
            else -> 0
        }

        // A tolerance of 2 px absorbs rounding, so a card at 719 with a target of 720 is left
        // alone and no extra relayout is requested.
        if (currentHeight > 0 && abs(currentHeight - targetHeight) <= 2) return false

        // The cast is direct, so the card's params must be FrameLayout.LayoutParams.
        val params = container.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        params.height = targetHeight
        container.layoutParams = params
        return true
    }

    /**
     * Finds the first WebView under the media view and, when it is attached and has a size, runs a
     * script that pins the play/pause and mute buttons to the bottom-left. The script gives its
     * style element an id and returns early if that element exists, so repeated calls add no
     * duplicate styles.
     */
    fun injectBottomLeftControls(mediaView: MediaView) {
        // Depth-first search for the WebView inside the MediaView
        val stack = Stack<View?>()
        stack.push(mediaView)

        var webView: WebView? = null
        while (!stack.isEmpty()) {
            val view = stack.pop()
            
            if (view is WebView) {
                webView = view
                break
            }

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    stack.push(view.getChildAt(i))
                }
            }
        }

        if (webView != null && webView.isAttachedToWindow && webView.width > 0 && webView.height > 0) {
            val injectScript =
                """(function() {
  try {
    var styleId = 'storyteller-admob-controls-bottom-left';
    if (document.getElementById(styleId)) return 'already-injected';
    var css =
      '#play_pause_button {' +
      '  position: fixed !important;' +
      '  left: 0 !important;' +
      '  bottom: 0 !important;' +
      '  top: auto !important;' +
      '  right: auto !important;' +
      '  transform: none !important;' +
      '  z-index: 2147483647 !important;' +
      '}' +
      '#mute_unmute_button {' +
      '  position: fixed !important;' +
      '  left: 36px !important;' +
      '  bottom: 0 !important;' +
      '  top: auto !important;' +
      '  right: auto !important;' +
      '  transform: none !important;' +
      '  z-index: 2147483647 !important;' +
      '}';
    var styleEl = document.createElement('style');
    styleEl.id = styleId;
    styleEl.appendChild(document.createTextNode(css));
    (document.head || document.documentElement).appendChild(styleEl);
    return 'injected';
  } catch (e) { return 'error=' + String(e); }
})();"""
            webView.evaluateJavascript(injectScript) { injectionResult ->
                logInjectionError(injectionResult)
            }
        }
    }

    /**
     * Only results that contain the script's error marker are logged; success strings and null are
     * ignored.
     */
    fun logInjectionError(message: String?) {
        if (message?.contains("error=") == true) {
            DelegatingLogger.warn("AdMob controls bottom-left injection failed: $message")
        }
    }
}
