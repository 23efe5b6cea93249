/*
 * Runnable that only rebinds the header title from the ad, passing the shared boolean cell to
 * NativeAdBinder.
 */
package com.torsano.modules.ads.media

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder as AdViewHolder2
import kotlin.jvm.internal.Ref

internal class AdVisibilityRunnable(
    private val flag: Ref.BooleanRef,
    private val holder: AdViewHolder2,
    private val nativeAd: NativeAd?,
) : Runnable {
    override fun run() {
        NativeAdBinder.bindHeaderTitle(flag, holder, nativeAd)
    }
}
