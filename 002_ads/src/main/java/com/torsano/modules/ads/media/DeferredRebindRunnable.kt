/*
 * Posted task that rebinds a native ad through AdLoadCoroutine.loadAd as soon as the ad view has a
 * settled layout. If the view has not been laid out yet, or another layout is pending, it hands
 * the same arguments to a OneShotRebindListener so the bind runs on the next layout change
 * instead.
 */
package com.torsano.modules.ads.media

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.ports.AdContext
import com.torsano.modules.ads.views.AdViewHolder
import kotlin.jvm.internal.Ref

class DeferredRebindRunnable(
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
) : Runnable {
    override fun run() {
        val adView = viewHolder.adView
        // isLaidOut is true once the view has been through a layout since it was attached;
        // isLayoutRequested is true while another pass is pending whose sizes could still differ.
        if (adView.isLaidOut && !adView.isLayoutRequested) {
            isBinding.element = true
            AdLoadCoroutine.loadAd(
                viewHolder, wasBinding, context, adContext, showsMedia, showsDescription, nativeAd,
                renderer, autoPlay, previousAd, forceRebind,
            )
            isBinding.element = false
        } else {
            // The added listener removes itself after firing, so each deferred run leaves at most
            // one pending bind behind.
            adView.addOnLayoutChangeListener(
                OneShotRebindListener(
                    context, nativeAd, previousAd, adContext, viewHolder, renderer, isBinding,
                    wasBinding, showsMedia, showsDescription, autoPlay, forceRebind,
                )
            )
        }
    }
}
