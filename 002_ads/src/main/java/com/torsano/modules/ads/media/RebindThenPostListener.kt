/*
 * Binds a native ad twice around layout: once on the first layout change of the view it is
 * attached to, then again from a DeferredRebindRunnable posted to the ad view's queue. That second
 * pass binds at once if the layout has settled by then, or otherwise waits for the next layout
 * change, reusing the same previousAd and forceRebind.
 */
package com.torsano.modules.ads.media

import android.content.Context
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.views.AdViewHolder
import kotlin.jvm.internal.Ref

class RebindThenPostListener(
    private val context: Context,
    private val nativeAd: NativeAd,
    private val previousAd: NativeAd,
    private val adContext: AdContext,
    private val viewHolder: AdViewHolder,
    private val renderer: AdController,
    private val isBinding: Ref.BooleanRef,
    private val wasBinding: Ref.BooleanRef,
    private val showsMedia: Boolean,
    private val showsDescription: Boolean,
    private val autoPlay: Boolean,
    private val forceRebind: Boolean,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Detaching first means layout passes triggered by either bind never reach this listener
        // again.
        view.removeOnLayoutChangeListener(this)
        isBinding.element = true
        AdLoadCoroutine.loadAd(
            viewHolder, wasBinding, context, adContext, showsMedia, showsDescription, nativeAd,
            renderer, autoPlay, previousAd, forceRebind,
        )
        isBinding.element = false
        viewHolder.adView.post(
            DeferredRebindRunnable(
                context, nativeAd, previousAd, adContext, viewHolder, renderer, isBinding,
                wasBinding, showsMedia, showsDescription, autoPlay, forceRebind,
            )
        )
    }
}
