package com.torsano.modules.ads.media

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder as StoryAdViewHolder
import kotlin.jvm.internal.Ref

/**
 * Rebinds a view holder when run: the header title comes from nativeAd and the media from otherAd.
 * The web view is then resolved against the owner, sharing the callback cell with the caller.
 */
internal class AdRefreshRunnable(
    private val nativeAd: NativeAd?,
    private val otherAd: NativeAd?,
    private val holder: StoryAdViewHolder,
    private val owner: NativeAdLayoutController,
    private val handled: Ref.BooleanRef,
    private val callbackRef: Ref.ObjectRef<StoryMediaControlPassThroughState?>,
    private val isAdMob: Boolean,
    private val usesCustomControls: Boolean,
) : Runnable {
    override fun run() {
        NativeAdBinder.bindHeaderTitle(handled, holder, nativeAd)
        NativeAdBinder.adjustMediaAspect(holder, otherAd, isAdMob)
        NativeAdBinder.resolveMediaControlState(owner, usesCustomControls, holder, callbackRef)
    }
}
