package com.torsano.modules.ads.media

/**
 * The direction of a swipe on the story page.
 */
enum class AdViewAction {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    companion object {
        fun isInRange(value: Double, start: Float, end: Float): Boolean = RangeChecker.isInRange(value, start, end)
    }
}
