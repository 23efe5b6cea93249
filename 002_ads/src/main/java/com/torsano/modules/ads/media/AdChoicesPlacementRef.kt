/*
 * Wraps the AdChoices placement call as a no-argument function, so it can be run later or passed
 * where a callback is expected; each invoke repeats the call with the same stored arguments and
 * the same shared choicesRef box.
 */
package com.torsano.modules.ads.media

import android.view.ViewGroup
import android.view.View
import com.google.android.gms.ads.MediaContent
import com.torsano.modules.ads.databinding.AdViewHolder
import kotlin.jvm.internal.Ref

class AdChoicesPlacementRef(
    private val choicesRef: Ref.ObjectRef<ViewGroup?>,
    private val controller: NativeAdLayoutController,
    private val holder: AdViewHolder,
    private val placement: AdChoicesPlacement,
    private val flag: Boolean,
    private val mediaContent: MediaContent?,
) : Function0<Unit> {
    override fun invoke() {
        controller.applyAdChoicesPlacement(choicesRef, holder, placement, flag, mediaContent)
    }
}
