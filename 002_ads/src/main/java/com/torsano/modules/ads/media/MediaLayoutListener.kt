/*
 * Waits for the first layout of a view, then applies the AdChoices placement with the stored
 * arguments, writing into the shared choicesRef box and controller. It detaches itself before
 * applying, so each registration triggers at most one placement.
 */
package com.torsano.modules.ads.media

import android.view.ViewGroup
import android.view.View
import com.google.android.gms.ads.MediaContent
import com.torsano.modules.ads.databinding.AdViewHolder
import kotlin.jvm.internal.Ref

class MediaLayoutListener(
    private val choicesRef: Ref.ObjectRef<ViewGroup?>,
    private val controller: NativeAdLayoutController,
    private val holder: AdViewHolder,
    private val placement: AdChoicesPlacement,
    private val flag: Boolean,
    private val mediaContent: MediaContent?,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        v.removeOnLayoutChangeListener(this)

        controller.applyAdChoicesPlacement(choicesRef, holder, placement, flag, mediaContent)
    }
}
