/*
 * Pairs a WebView with the screen rectangle covering its media controls.
 */
package com.torsano.modules.ads.media

import android.graphics.Rect
import android.webkit.WebView

data class StoryMediaControlPassThroughState(
    val webView: WebView,
    val controlsGlobalRect: Rect,
)
