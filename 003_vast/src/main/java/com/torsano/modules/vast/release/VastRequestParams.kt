package com.torsano.modules.vast.release

import com.torsano.domain.ads.ports.AdContext

internal object VastRequestParams {
    /**
     * Builds the default VAST tag parameters for an [AdContext].
     * The viewport size is taken from the activity window (API 30+ window bounds,
     * otherwise the display's real metrics) and falls back to the app context's
     * display metrics; `vw`/`vh` are left out when no positive size is found.
     */
    fun buildVastParams(adContext: AdContext): MutableMap<String, String> {
        val params = mutableMapOf(
            "adtype" to "13",
            "plcmt" to "3",
        )
        // The fallback runs both when there is no activity and when the activity reports no
        // positive size, because takeIf yields null.
        val viewport = adContext.activity?.let { activity ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val bounds = activity.windowManager.currentWindowMetrics.bounds
                val width = bounds.width()
                val height = bounds.height()
                ViewportSize(width, height).takeIf { width > 0 && height > 0 }
            } else {
                val m = android.util.DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getRealMetrics(m)
                ViewportSize(m.widthPixels, m.heightPixels)
                    .takeIf { m.widthPixels > 0 && m.heightPixels > 0 }
            }
        } ?: appContextViewport(adContext)
        if (viewport != null) {
            params["vw"] = viewport.width.toString()
            params["vh"] = viewport.height.toString()
        }

        params["vminl"] = "5"
        params["vmaxl"] = "30"
        params["vfmt"] = "1+5"
        params["vadFmt"] = "2+3+8"
        // This is the only value that depends on the context; every other entry is fixed. A caller
        // may still change any entry in the returned map.
        params["vplay"] = if (adContext.isMuted) "6" else "5"
        params["vskip"] = "1"
        params["vpos"] = "0"
        params["vcom"] = "0"
        params["vcont"] = "1"
        params["vtype"] = "1"
        params["vminbtr"] = "600"
        params["vmaxbtr"] = "8000"
        return params
    }

    /**
     * Used only after the activity path gives nothing. It returns null when either dimension is
     * zero or negative.
     */
    private fun appContextViewport(adContext: AdContext): ViewportSize? {
        val metrics = adContext.context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        return ViewportSize(width, height).takeIf { width > 0 && height > 0 }
    }
}
