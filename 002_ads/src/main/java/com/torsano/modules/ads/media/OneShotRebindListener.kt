/*
 * Rebinds a native ad once, on the first layout change of the view it is attached to, by passing
 * its stored arguments to AdLoadCoroutine.loadAd. isBinding is raised only while loadAd runs on
 * this thread, so a HeadlineTextWatcher holding the same ref ignores headline edits made during
 * the bind.
 */
package com.torsano.modules.ads.media

import android.content.Context
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.views.AdViewHolder
import kotlin.jvm.internal.Ref

/** One-shot rebind after the next layout change of the ad view. */
class OneShotRebindListener(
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
        // Removing itself before binding keeps layout passes caused by the bind from running it
        // again.
        view.removeOnLayoutChangeListener(this)
        isBinding.element = true
        AdLoadCoroutine.loadAd(
            viewHolder, wasBinding, context, adContext, showsMedia, showsDescription, nativeAd,
            renderer, autoPlay, previousAd, forceRebind,
        )
        isBinding.element = false
    }
}
