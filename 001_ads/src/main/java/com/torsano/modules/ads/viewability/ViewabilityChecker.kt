/*
 * Finds the screen region covered by ad elements inside a WebView, and routes touches to either
 * the WebView or that region. checkVisibility waits until the view has a size and a visible area,
 * reposting itself every 250 ms while attached. It then runs DomProbeScripts.domProbeScript and parses
 * the JSON viewport and item rectangles. Items with an allowed id and a small share of the
 * viewport are scaled to screen pixels, clamped and merged into one VisibleAdRegion, or null when
 * nothing qualifies. The two fields only record the most recent retry posted and the view it was
 * posted on.
 */
package com.torsano.modules.ads.viewability

import com.torsano.modules.ads.media.StoryMediaDomProbePayload as ViewportSnapshot
import com.torsano.modules.ads.media.StoryMediaDomProbeItem as ViewportItem
import com.torsano.modules.ads.media.StoryMediaControlPassThroughState as VisibleAdRegion
import com.torsano.modules.ads.media.ProbeRect as NormalizedRect
import com.torsano.modules.ads.media.DomProbeScripts
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.roundToInt

internal class ViewabilityChecker() {

  var pendingRetry: Runnable? = null
  var webView: WebView? = null

  /**
   * The callback receives null when retries run out or nothing qualifies. A call with attempt 19
   * still schedules a retry, and attempt 20 gives up; starting from 0, that allows about 20
   * retries over about 5 seconds.
   */
  fun checkVisibility(
    view: WebView,
    attempt: Int,
    function: (VisibleAdRegion?) -> Unit
  ) {
    val globalVisRect: Rect = Rect()

    val isVisible = view.getGlobalVisibleRect(globalVisRect)

    if (!(view.width > 0 && view.height > 0 && isVisible)) {
      // Not laid out or not on screen yet: retry later, up to 20 attempts.
      if (!(attempt < 20 && view.isAttachedToWindow())) {
        function(null)
        return
      }

      // The retry goes through retryCheck, which calls back with attempt + 1.
      val runnable = Runnable {
        retryCheck(
          this,
          view,
          attempt,
          function
        )
      }

      pendingRetry = runnable

      this.webView = view;

      view.postDelayed(runnable, 250);
      return
    }

    // evaluateJavascript delivers the script's result as JSON text to the lambda, which does all
    // parsing and always calls the callback.
    view.evaluateJavascript(DomProbeScripts.domProbeScript) {
      parseVisibilityResult(function, view, it)
    }
  }

  companion object {
    private fun parseVisibilityResult(
      function: (VisibleAdRegion?) -> Unit,
      view: WebView,
      result: String?
    ) {
      // A null, blank or literal "null" result becomes empty, which yields no snapshot and a null
      // callback.
      val n = result?.takeIf { it.isNotBlank() && it != "null" }
        ?: ""

      // The script result may arrive as a JSON-encoded string.
      val jsonPayload = n.trim().let {
        // A string returned by the script arrives JSON-quoted and escaped; JSONTokener unescapes
        // it, and plain quote stripping is the fallback if decoding fails.
        if (it.length >= 2 && it.first() == '"' && it.last() == '"')
          runCatching { JSONTokener(it).nextValue() as? String }.getOrNull() ?: it.substring(1, it.length - 1)
        else it
      }

      // The payload needs ok true, a viewport with positive width and height, and items shaped
      // {id, rect{left,top,right,bottom}}. Malformed JSON is turned into null by runCatching.
      val viewportSnapshot: ViewportSnapshot? = if (!jsonPayload.isBlank()) {

        runCatching {
          val obj = JSONObject(jsonPayload)

          if (obj.optBoolean("ok")) {
            val vp = obj.optJSONObject("viewport")
            val vw = vp?.optDouble("width", 0.0)?.toFloat() ?: 0f
            val vh = vp?.optDouble("height", 0.0)?.toFloat() ?: 0f

            if (!(vw <= 0f || vh <= 0f)) {
              val items = ArrayList<ViewportItem>()
              val arr = obj.optJSONArray("items")

              if (arr != null) {
                for (i in 0 until arr.length()) {
                  val o = arr.optJSONObject(i) ?: continue
                  val r = o.optJSONObject("rect") ?: continue

                  // Missing coordinates default to NaN, so such items are skipped, as are items
                  // with zero or negative width or height.
                  val l = r.optDouble("left", Double.NaN).toFloat()
                  val t = r.optDouble("top", Double.NaN).toFloat()
                  val ri = r.optDouble("right", Double.NaN).toFloat()
                  val bo = r.optDouble("bottom", Double.NaN).toFloat()

                  if (l.isInfinite() || l.isNaN() || t.isInfinite() || t.isNaN() || ri.isInfinite() || ri.isNaN() || bo.isInfinite() || bo.isNaN()) continue
                  if (ri <= l || bo <= t) continue
                  items.add(
                    ViewportItem(
                      o.optString("id"),
                      NormalizedRect(l, t, ri, bo)
                    )
                  )
                }
              }

              ViewportSnapshot(vw, vh, items)
            } else null
          } else null
        }.getOrNull()
      } else null

      val screenRect = Rect()
      var adMRegion: VisibleAdRegion? = null
      if (viewportSnapshot != null) {
        if (view.getGlobalVisibleRect(screenRect) && !screenRect.isEmpty) {
          // Ids are lowercased before the allowedIds check, and an item may cover at most 15% of
          // the viewport. For example, in a 400×800 viewport a 320×50 item (0.05) passes and a
          // 300×250 item (about 0.23) is dropped.
          val filtered = viewportSnapshot.items.filter {
            it.id.lowercase() in DomProbeScripts.ignoredButtonIds &&
              run {
                val total = (viewportSnapshot.viewportWidth * viewportSnapshot.viewportHeight)
                if (total <= 0f) false else {
                  val area = (it.rect.right - it.rect.left) * (it.rect.bottom - it.rect.top)
                  if (area <= 0f) false else (area / total in 0f..0.15f)
                }
              }
          }

          // The viewport spans the whole WebView, so items are scaled onto its full rect in window
          // coordinates, also where part of the view is scrolled or clipped off screen.
          val origin = IntArray(2).also(view::getLocationInWindow)
          val rects = filtered.mapNotNull { ad ->
            val r = ad.rect
            if (viewportSnapshot.viewportWidth <= 0f || viewportSnapshot.viewportHeight <= 0f || screenRect.width() <= 0 || screenRect.height() <= 0) return@mapNotNull null
            // The scale factors map viewport units to screen pixels: a 1080-pixel-wide WebView
            // over a 360-wide viewport gives sx = 3, so left 20 becomes 60 plus
            // the view's left edge.
            val sx = view.width / viewportSnapshot.viewportWidth
            val sy = view.height / viewportSnapshot.viewportHeight
            val l = (r.left * sx + origin[0]).roundToInt()
            val t = (r.top * sy + origin[1]).roundToInt()
            val ri = (r.right * sx + origin[0]).roundToInt()
            val bo = (r.bottom * sy + origin[1]).roundToInt()
            if (ri <= l || bo <= t) return@mapNotNull null
            // Clamping to the visible rect trims off-screen parts, and a rect left empty after
            // clamping is discarded.
            Rect(
              l.coerceIn(screenRect.left, screenRect.right),
              t.coerceIn(screenRect.top, screenRect.bottom),
              ri.coerceIn(screenRect.left, screenRect.right),
              bo.coerceIn(screenRect.top, screenRect.bottom)
            ).takeIf { !it.isEmpty }
          }

          // The union is one bounding box over all qualifying rects, so it also covers any gaps
          // between them.
          val bounding = if (rects.isEmpty()) null else Rect(rects.first()).apply {
            rects.forEach { union(it) }
          }

          if (bounding != null) adMRegion = VisibleAdRegion(view, bounding)
        }
      }

      function(
        adMRegion
      )
    }

    private fun retryCheck(
      checker: ViewabilityChecker,
      view: WebView,
      attempt: Int,
      function: (VisibleAdRegion?) -> Unit
    ) {
      checker.checkVisibility(view, attempt + 1, function)
    }

    /**
     * The WebView is checked first and wins whenever the touch's raw coordinates, truncated to
     * Int, fall in its visible rect.
     */
    fun findTouchedView(
      event: MotionEvent,
      webView: ViewGroup?,
      adRegion: VisibleAdRegion?
    ): ViewGroup? {
      val wvRect = Rect()
      if (webView != null && webView.getGlobalVisibleRect(wvRect) &&
        wvRect.contains(event.rawX.toInt(), event.rawY.toInt())
      ) return webView

      // The ad region only counts while its view is still attached to a window.
      if (adRegion != null && adRegion.webView.isAttachedToWindow &&
        adRegion.controlsGlobalRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
        return adRegion.webView;
      }

      return null
    }
  }
}
