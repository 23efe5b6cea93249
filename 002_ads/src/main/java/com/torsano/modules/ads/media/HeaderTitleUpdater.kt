/*
 * Reapplies the ad badge indent to the headline view from its current text.
 */
package com.torsano.modules.ads.media

import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.views.AdViewHolder
import kotlin.jvm.internal.Ref

/** Posted task that toggles [isBinding] around the headline indent update. */
class HeaderTitleUpdater(
    private val isBinding: Ref.BooleanRef,
    private val viewHolder: AdViewHolder,
    private val nativeAd: NativeAd,
) : Runnable {
    override fun run() {
        // Raised before applyLeadingIndent edits the headline, so a HeadlineTextWatcher on the
        // same ref does not post another updater and loop.
        isBinding.element = true
        val headlineView = viewHolder.storytellerAdFragmentHeaderTitle
        // nativeAd.headline is used only when the view's text is null.
        val originalText = headlineView.text?.toString() ?: nativeAd.headline
        headlineView.applyLeadingIndent(originalText, viewHolder.storytellerAdFragmentHeaderAdBadge)
        isBinding.element = false
    }
}
