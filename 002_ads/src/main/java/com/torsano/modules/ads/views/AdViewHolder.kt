/*
 * The views of the clip page (layout clip_native_ad), looked up from its inflated root.
 */
package com.torsano.modules.ads.views

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.torsano.modules.ads.R
import com.torsano.modules.ads.features.nativeads.CustomOverlay

/**
 * Every view is looked up once, when the holder is built. requireViewById throws
 * IllegalArgumentException if an id is missing, so the holder only works on a root inflated from
 * clip_native_ad.
 */
class AdViewHolder(val adView: NativeAdView) {
    val adRoot: View = adView.requireViewById(R.id.storyteller_clipFragment_root)
    val mediaView: MediaView = adView.requireViewById(R.id.media_view)
    val overlay: CustomOverlay = adView.requireViewById(R.id.overlay)
    val pauseOverlay: View = adView.requireViewById(R.id.storyteller_clipFragment_pauseOverlay)
    /**
     * Another name for pauseOverlay, not a separate view.
     */
    val overlayView: View get() = pauseOverlay
    /**
     * All three mute buttons get the same toggle in AdLoadCoroutine, so they always show the same
     * state.
     */
    val muteButton: ImageView = adView.requireViewById(R.id.storyteller_adFragment_muteBtn)
    val muteButton2: ImageView = adView.requireViewById(R.id.storyteller_adFragment_muteBtn_action)
    val muteButton3: ImageView = adView.requireViewById(R.id.storyteller_adFragment_muteBtn_action_placeholder)
    /**
     * loadAd hides this container when the ad has no call to action.
     */
    val ctaContainer: View = adView.requireViewById(R.id.storyteller_adFragment_action_container)
    val callToAction: TextView = adView.requireViewById(R.id.storyteller_adFragment_action_button)
    val hintView: View = adView.requireViewById(R.id.storyteller_adFragment_action_button_placeholder)
    val adChoicesContainer: FrameLayout = adView.requireViewById(R.id.storyteller_adFragment_adChoicesContainer)
    val storytellerVideoContent: View = adView.requireViewById(R.id.storyteller_videoContent)
    val storytellerAdFragmentDescriptionContent: View = adView.requireViewById(R.id.storyteller_adFragment_descriptionContent)
    /**
     * loadAd registers this as the ad's headline view, and HeadlineTextWatcher watches it.
     */
    val storytellerAdFragmentHeaderTitle: TextView = adView.requireViewById(R.id.storyteller_adFragment_header_title)
    val storytellerAdFragmentHeaderAdBadge: View = adView.requireViewById(R.id.storyteller_adFragment_header_adBadge)
}
