/*
 * Turns fling gestures into one of four AdViewAction directions and forwards long presses. The
 * swipe callback's Boolean becomes onFling's return value, which tells the detector whether the
 * fling was consumed.
 */
package com.torsano.modules.ads.media

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.PI
import kotlin.math.atan2

class SwipeGestureDetector(
    private val onLongPressListener: (() -> Unit),
    private val onSwipeListener: ((AdViewAction) -> Boolean),
) : GestureDetector.SimpleOnGestureListener() {

    override fun onLongPress(e: MotionEvent) {
        onLongPressListener.invoke()
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // A fling without a start event is not classified and is reported as not consumed.
        val startX = e1?.x ?: return false
        val startY = e1.y
        val endX = e2.x
        val endY = e2.y

        // Screen y grows downward, so start y minus end y makes upward movement positive, and the
        // sum reduces to the atan2 angle in degrees, shifted into 0..360. Example: start (200,500)
        // and end (200,100) give atan2(400,0) = 90°, then (90+180+180) % 360 = 90, which is UP.
        val angle = ((atan2((startY - endY).toDouble(), (endX - startX).toDouble()) + PI) * 180 / PI + 180) % 360
        val result = with(AdViewAction.Companion) {
            // Anything not matched, the band around 180 degrees, becomes LEFT.
            when {
                isInRange(angle, 45f, 135f) -> AdViewAction.UP
                isInRange(angle, 0f, 45f) || isInRange(angle, 315f, 360f) -> AdViewAction.RIGHT
                isInRange(angle, 225f, 315f) -> AdViewAction.DOWN
                else -> AdViewAction.LEFT
            }
        }
        return onSwipeListener.invoke(result)
    }
}
