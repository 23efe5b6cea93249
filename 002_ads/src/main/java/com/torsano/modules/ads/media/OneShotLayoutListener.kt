/*
 * Binds an ad's header title the first time the observed view is laid out, then stops listening;
 * the handled box is shared with the other binders.
 */
package com.torsano.modules.ads.media

import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder
import kotlin.jvm.internal.Ref

class OneShotLayoutListener(
    private val handled: Ref.BooleanRef,
    private val holder: AdViewHolder,
    private val nativeAd: NativeAd?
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
        // Unregistering first keeps later layout passes from binding the title again.
        v.removeOnLayoutChangeListener(this)

        NativeAdBinder.bindHeaderTitle(handled, holder, nativeAd)
    }
}
