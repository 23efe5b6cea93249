/*
 * Runnable that only rebinds the header title from the ad, passing the shared boolean cell to
 * NativeAdBinder.
 */
package com.torsano.modules.ads.media

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder as StoryAdViewHolder
import kotlin.jvm.internal.Ref

internal class AdVisibilityRunnable(
    private val handled: Ref.BooleanRef,
    private val holder: StoryAdViewHolder,
    private val nativeAd: NativeAd?,
) : Runnable {
    override fun run() {
        NativeAdBinder.bindHeaderTitle(handled, holder, nativeAd)
    }
}
