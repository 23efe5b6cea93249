/*
 * Runs one-time setup when a view is first laid out. It binds the header title from the first ad
 * and the media content from the second, then posts an AdRefreshRunnable that carries every input.
 * The handled and choicesRef boxes are passed by reference, so the runnable reads and updates the
 * same state as the binders.
 */
package com.torsano.modules.ads.media

import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder
import kotlin.jvm.internal.Ref

class AdLayoutChangeListener(
    private val nativeAd: NativeAd?,
    private val secondNativeAd: NativeAd?,
    private val holder: AdViewHolder,
    private val controller: NativeAdLayoutController,
    private val handled: Ref.BooleanRef,
    private val choicesRef: Ref.ObjectRef<StoryMediaControlPassThroughState?>,
    private val isAdMob: Boolean,
    private val usesCustomControls: Boolean
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing itself here limits the whole setup to a single layout pass.
        v.removeOnLayoutChangeListener(this)

        NativeAdBinder.bindHeaderTitle(handled, holder, nativeAd)
        NativeAdBinder.adjustMediaAspect(holder, secondNativeAd, isAdMob)

        // Posting to itemView lets the refresh run after this layout callback has returned.
        holder.itemView.post(
            AdRefreshRunnable(nativeAd, secondNativeAd, holder, controller, handled, choicesRef, isAdMob, usesCustomControls)
        )
    }
}
