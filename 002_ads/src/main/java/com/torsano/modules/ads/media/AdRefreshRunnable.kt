package com.torsano.modules.ads.media

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder as AdViewHolder2
import kotlin.jvm.internal.Ref

/**
 * Rebinds a view holder when run: the header title comes from nativeAd and the media from otherAd.
 * The web view is then resolved against the owner, sharing the callback cell with the caller.
 */
internal class AdRefreshRunnable(
    private val nativeAd: NativeAd?,
    private val otherAd: NativeAd?,
    private val holder: AdViewHolder2,
    private val owner: NativeAdLayoutController,
    private val flag: Ref.BooleanRef,
    private val callbackRef: Ref.ObjectRef<StoryMediaControlPassThroughState?>,
    private val muted: Boolean,
    private val enabled: Boolean,
) : Runnable {
    override fun run() {
        NativeAdBinder.bindHeaderTitle(flag, holder, nativeAd)
        // muted fills the same slot that VideoCallbacks fills with wasPlaying.
        NativeAdBinder.adjustMediaAspect(holder, otherAd, muted)
        NativeAdBinder.resolveMediaControlState(owner, enabled, holder, callbackRef)
    }
}
