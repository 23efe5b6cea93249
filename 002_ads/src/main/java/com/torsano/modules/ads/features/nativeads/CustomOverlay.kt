/*
 * Lets an image view sit over another view and decide, touch by touch, whether to forward the
 * touch to it. For each dispatched event, the shouldInterceptTouchEvent callback decides the
 * route. When it returns true, the event goes to passTouchEventToUnderlyingView and this view
 * reports it as not handled; otherwise normal View dispatch runs. The owner sets both callbacks,
 * and either may be null.
 */
package com.torsano.modules.ads.features.nativeads

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * A custom image view overlay that allows touch events to be passed through to the underlying view.
 *
 * Touches can be intercepted and passed to the underlying view using callbacks.
 */
class CustomOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Callback that determines whether a touch event should be intercepted by this view.
     *  If null or returns false, the touch event is handled normally.
     */
    var shouldInterceptTouchEvent: ((MotionEvent) -> Boolean)? = null

    /**
     * Callback that is invoked when a touch event should be passed to the underlying view.
     *
     * This is only called when [shouldInterceptTouchEvent] returns true.
     */
    var passTouchEventToUnderlyingView: ((MotionEvent) -> Unit)? = null

    /**
     * Dispatches touch events, optionally passing them to the underlying view.
     *
     * If [shouldInterceptTouchEvent] returns true, the event is passed to the underlying view
     * via [passTouchEventToUnderlyingView] and this method returns false. Otherwise, the event
     * is handled normally by the superclass.
     *
     * @param event The touch event to dispatch.
     * @return True if the event was handled, false otherwise.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Comparing with true treats a null callback the same as a false answer, so an unset
        // callback never diverts a touch.
        return if (shouldInterceptTouchEvent?.invoke(event) == true) {
            passTouchEventToUnderlyingView?.invoke(event)
            // Returning false tells the parent this view did not consume the event, even though it
            // was forwarded.
            false
        } else {
            super.dispatchTouchEvent(event)
        }
    }

    /**
     * Performs the default click handling and always reports the click as handled.
     *
     * @return Always returns true.
     */
    override fun performClick(): Boolean {
        super.performClick()
        // True is returned whatever the superclass reports, so the click counts as handled even
        // when no click listener is set.
        return true
    }
}
