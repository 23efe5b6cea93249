/*
 * Reacts to headline edits made outside binding by posting a HeaderTitleUpdater to the headline
 * view.
 */
package com.torsano.modules.ads.media

import android.text.Editable
import android.text.TextWatcher
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.views.AdViewHolder
import kotlin.jvm.internal.Ref

/** Watches for external headline changes and reapplies the ad-badge indent once they land. */
class HeadlineTextWatcher(
    private val isBinding: Ref.BooleanRef,
    private val viewHolder: AdViewHolder,
    private val nativeAd: NativeAd,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    /**
     * Edits made while isBinding is set, the updater's own indent change included, are skipped;
     * posting defers the update until the current edit finishes, and several edits before it runs
     * queue several updaters.
     */
    override fun afterTextChanged(editable: Editable?) {
        if (!isBinding.element) {
            viewHolder.storytellerAdFragmentHeaderTitle.post(
                HeaderTitleUpdater(isBinding, viewHolder, nativeAd)
            )
        }
    }
}
