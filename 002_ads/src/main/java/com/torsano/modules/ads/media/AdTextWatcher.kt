/*
 * Turns text edits into a deferred ad visibility update, and stops once a shared handled flag is
 * set.
 */
package com.torsano.modules.ads.media

import android.text.Editable
import android.text.TextWatcher
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.modules.ads.databinding.AdViewHolder
import kotlin.jvm.internal.Ref

class AdTextWatcher(
    private val handled: Ref.BooleanRef,
    private val holder: AdViewHolder,
    private val nativeAd: NativeAd?,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // handled is a shared box, so once anyone sets it, further edits post nothing.
        if (handled.element) return

        // Posting moves the work to a later main-thread turn instead of running it inside the edit
        // callback.
        holder.containerView
            .post(AdVisibilityRunnable(handled, holder, nativeAd))
    }
}
