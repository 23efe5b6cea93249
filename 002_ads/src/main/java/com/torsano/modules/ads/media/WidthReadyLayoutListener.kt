/*
 * Holds the arguments for a native ad rebind and runs it through AdLoadCoroutine.loadAd from a
 * layout change listener, raising the shared isBinding flag only while that call runs.
 */
package com.torsano.modules.ads.media

import android.content.Context
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.views.AdViewHolder
import kotlin.jvm.internal.Ref

/** Rebinds once the ad view reports a non-zero width after layout. */
class WidthReadyLayoutListener(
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
        // Zero-width layouts are ignored and the listener stays attached, so the bind waits for
        // the first change with a positive width; height is never checked.
        if (view.width <= 0) return
        view.removeOnLayoutChangeListener(this)
        isBinding.element = true
        AdLoadCoroutine.loadAd(
            viewHolder, wasBinding, context, adContext, showsMedia, showsDescription, nativeAd,
            renderer, autoPlay, previousAd, forceRebind,
        )
        isBinding.element = false
    }
}
