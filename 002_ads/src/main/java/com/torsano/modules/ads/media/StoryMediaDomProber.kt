/*
 * Runs a JavaScript probe in a WebView, parses the JSON it returns, and turns the rects of
 * recognised media controls into one screen-space rectangle that touches can be passed through to.
 * probe waits until the WebView has a size and a visible area, rescheduling itself
 * through retryProbe, then evaluates the script. onProbeResult unwraps the result, parsePayload
 * checks it, and buildPassThroughState filters and maps the items with toGlobalRect. Every failure
 * path hands null to the callback, and findTouchTarget later uses the resulting state to pick the
 * view that gets a touch.
 */
package com.torsano.modules.ads.media

import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale
import kotlin.math.roundToInt

class StoryMediaDomProber {

    /**
     * These are overwritten on each reschedule and never cleared in this class, so they keep
     * pointing at the last posted retry even after it has run.
     */
    var pendingRunnable: Runnable? = null
    var pendingView: WebView? = null

    fun probe(
        webView: WebView,
        attempt: Int,
        callback: (StoryMediaControlPassThroughState?) -> Unit
    ) {
        // getGlobalVisibleRect returns false when no part of the view is on screen; the measured
        // rect is thrown away here.
        val visible = webView.getGlobalVisibleRect(Rect())
        if (webView.width <= 0 || webView.height <= 0 || visible.not()) {
            // Retry up to 20 times, 250 ms apart, while the view stays attached.
            if (attempt >= 20 || !webView.isAttachedToWindow) {
                callback(null)
                return
            }
            // With a first attempt of 0, the call that sees attempt 20 gives up, after about 20 ×
            // 250 ms = 5 s of waiting.
            val runnable = Runnable { retryProbe(webView, attempt, callback) }
            pendingRunnable = runnable
            pendingView = webView
            webView.postDelayed(runnable, 250L)
            return
        }

        // evaluateJavascript delivers its result on the main thread as a JSON-encoded value, which
        // onProbeResult has to unwrap.
        webView.evaluateJavascript(DomProbeScripts.domProbeScript) { result ->
            onProbeResult(callback, webView, result)
        }
    }

    // Called by scheduled retries.
    fun retryProbe(webView: WebView, attempt: Int, callback: (StoryMediaControlPassThroughState?) -> Unit) {
        // Incrementing attempt is what lets the limit in probe eventually end the
        // retries.
        probe(webView, attempt + 1, callback)
    }

    fun onProbeResult(
        callback: (StoryMediaControlPassThroughState?) -> Unit,
        webView: WebView,
        result: String?
    ) {
        // A null, blank or literal null result becomes the empty string and leads to a null
        // callback. A string result arrives JSON-quoted, so for example "{\"ok\":true}" decodes to
        // {"ok":true}.
        val cleaned = result
            ?.takeIf { it.isNotBlank() && it != "null" }
            ?.trim()
            ?.let { raw ->
                // A quoted result is a JSON string literal; decode it, or strip the quotes
                // if decoding fails.
                if (raw.length >= 2 && raw.first() == '"' && raw.last() == '"') {
                    runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() ?: raw.substring(1, raw.length - 1)
                } else {
                    raw
                }
            }
            .orEmpty()

        val payload = if (cleaned.isBlank()) {
            null
        } else {
            parsePayload(cleaned)
        }

        val webViewVisibleRect = Rect()
        // The visible rect is measured again here because the WebView may have scrolled or been
        // hidden while the script ran; an empty or offscreen rect gives null.
        val pass = if (payload != null && webView.getGlobalVisibleRect(webViewVisibleRect) && webViewVisibleRect.isEmpty.not()) {
            buildPassThroughState(webView, webViewVisibleRect, payload)
        } else {
            null
        }

        callback(pass)
    }

    private fun parsePayload(cleaned: String): StoryMediaDomProbePayload? {
        // runCatching turns any JSON exception into null. Because its block is inline, the early
        // return null lines exit parsePayload itself.
        return runCatching {
            val json = JSONObject(cleaned)
            if (!json.optBoolean("ok", false)) return null

            val viewport = json.optJSONObject("viewport")
            // A missing viewport or dimension defaults to 0 and fails the check below, so a
            // returned payload always has a positive viewport.
            val width = viewport?.optDouble("width", 0.0)?.toFloat() ?: 0f
            val height = viewport?.optDouble("height", 0.0)?.toFloat() ?: 0f
            if (width <= 0f || height <= 0f) return null

            val items = ArrayList<StoryMediaDomProbeItem>()
            val jsonItems = json.optJSONArray("items")
            if (jsonItems != null) {
                for (i in 0 until jsonItems.length()) {
                    val item = jsonItems.optJSONObject(i) ?: continue
                    val rect = item.optJSONObject("rect") ?: continue
                    // NaN defaults make a missing or non-numeric coordinate fail the finiteness
                    // test, so that item is skipped instead of aborting the whole parse.
                    val left = rect.optDouble("left", Double.NaN).toFloat()
                    val top = rect.optDouble("top", Double.NaN).toFloat()
                    val right = rect.optDouble("right", Double.NaN).toFloat()
                    val bottom = rect.optDouble("bottom", Double.NaN).toFloat()
                    if (listOf(left, top, right, bottom).any { !it.isFinite() }) continue
                    // Zero-area or inverted rects are dropped, for example left 10 with right 10.
                    if (right <= left || bottom <= top) continue
                    items.add(
                        StoryMediaDomProbeItem(
                            id = item.optString("id"),
                            rect = ProbeRect(left, top, right, bottom),
                        )
                    )
                }
            }

            StoryMediaDomProbePayload(
                viewportWidth = width,
                viewportHeight = height,
                items = items,
            )
        }.getOrNull()
    }

    private fun buildPassThroughState(
        webView: WebView,
        webViewVisibleRect: Rect,
        payload: StoryMediaDomProbePayload,
    ): StoryMediaControlPassThroughState? {
        // Keep known media controls that cover at most 15% of the viewport.
        val controls = payload.items.filter { item ->
            val id = item.id.lowercase(Locale.ROOT)
            // Example: a 400×800 viewport has area 320000, so a control may cover at most 48000,
            // such as 200×240. A 300×200 item covers 60000, which is 18.75%, and is dropped.
            val viewportArea = payload.viewportWidth * payload.viewportHeight
            // Ids are compared after lowercasing with Locale.ROOT, so only lowercase entries in
            // controlIds can ever match.
            if (!DomProbeScripts.ignoredButtonIds.contains(id) || viewportArea <= 0f) return@filter false
            val itemArea = (item.rect.bottom - item.rect.top) * (item.rect.right - item.rect.left)
            if (itemArea <= 0f) return@filter false
            val coverage = itemArea / viewportArea
            coverage in 0f..0.15f
        }

        // The viewport spans the whole WebView, so items are placed on its full rect in window
        // coordinates, also where part of the view is scrolled or clipped off screen.
        val origin = IntArray(2).also(webView::getLocationInWindow)
        val webViewRect = Rect(origin[0], origin[1], origin[0] + webView.width, origin[1] + webView.height)
        val controlRects = controls.mapNotNull { item ->
            toGlobalRect(item.rect, payload, webViewRect, webViewVisibleRect)
        }

        // The union is a single bounding box, so the gap between two separated controls is also
        // treated as control area.
        val controlsGlobalRect = if (controlRects.isEmpty()) {
            null
        } else {
            Rect(controlRects.first()).apply {
                controlRects.forEach { union(it) }
            }
        }

        // Null when no control survives, which tells the callback there is nothing to pass
        // through.
        return controlsGlobalRect?.let { StoryMediaControlPassThroughState(webView, it) }
    }

    // Scales a viewport rect onto the WebView's full rect and clamps it to its on-screen rect.
    private fun toGlobalRect(
        rect: ProbeRect,
        payload: StoryMediaDomProbePayload,
        webViewRect: Rect,
        visibleRect: Rect,
    ): Rect? {
        val viewportWidth = payload.viewportWidth
        val viewportHeight = payload.viewportHeight
        if (viewportWidth <= 0f || viewportHeight <= 0f || visibleRect.width() <= 0 || visibleRect.height() <= 0) {
            return null
        }
        // Example: a 400×800 viewport shown in a WebView from (0,100) to (1080,2260) scales
        // by 2.7 both ways, so an item at left 10, top 20 maps to (27, 154).
        val scaleX = webViewRect.width() / viewportWidth
        val scaleY = webViewRect.height() / viewportHeight
        val left = (rect.left * scaleX + webViewRect.left).roundToInt()
        val top = (rect.top * scaleY + webViewRect.top).roundToInt()
        val right = (rect.right * scaleX + webViewRect.left).roundToInt()
        val bottom = (rect.bottom * scaleY + webViewRect.top).roundToInt()
        // This is checked after rounding because a sub-pixel item can collapse to zero width.
        if (right <= left || bottom <= top) return null
        // A rect lying wholly outside the visible area collapses to empty after clamping and
        // becomes null.
        val mapped = Rect(
            left.coerceIn(visibleRect.left, visibleRect.right),
            top.coerceIn(visibleRect.top, visibleRect.bottom),
            right.coerceIn(visibleRect.left, visibleRect.right),
            bottom.coerceIn(visibleRect.top, visibleRect.bottom),
        )
        return mapped.takeUnless { it.isEmpty }
    }

    companion object {
        // Returns the container if the touch lands inside it, else the WebView if the touch
        // hits its media controls.
        @JvmStatic
        fun findTouchTarget(
            event: MotionEvent,
            container: ViewGroup?,
            passThroughState: StoryMediaControlPassThroughState?,
        ): ViewGroup? {
            // The container is checked first, so it wins wherever it overlaps the controls.
            if (container != null) {
                val containerRect = Rect()
                if (container.getGlobalVisibleRect(containerRect) &&
                    containerRect.contains(event.rawX.toInt(), event.rawY.toInt())
                ) {
                    return container
                }
            }
            if (passThroughState != null &&
                passThroughState.webView.isAttachedToWindow &&
                passThroughState.controlsGlobalRect.contains(event.rawX.toInt(), event.rawY.toInt())
            ) {
                return passThroughState.webView
            }
            return null
        }
    }
}
