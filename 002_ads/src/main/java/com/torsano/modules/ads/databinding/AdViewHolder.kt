/*
 * The views of the story page (layout story_native_ad), looked up once by NativeAdBinder. The
 * controller reads some of them under its own names, given below the constructor.
 */
package com.torsano.modules.ads.databinding

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.torsano.modules.ads.features.nativeads.CustomOverlay

class AdViewHolder(
    val root: NativeAdView,
    val adView: NativeAdView,
    val headerOverlay: View,
    val mediaView: MediaView,
    val overlay: CustomOverlay,
    val callToAction: AppCompatButton,
    val callToActionPlaceholder: AppCompatButton,
    val callToActionContainer: FrameLayout,
    val adChoicesContainer: FrameLayout,
    val headerAdBadge: AppCompatTextView,
    val icon: ImageFilterView,
    val headerImageEndPadding: View,
    val headerLeftEdge: CustomOverlay,
    val headerMutePlaceholder: View,
    val body: AppCompatTextView,
    val headerTitle: AppCompatTextView,
    val leftEdge: CustomOverlay,
    val hintGradientTop: AppCompatImageView,
) {
    val view: View get() = root
    val rightEdge: CustomOverlay get() = headerLeftEdge
    val touchAreaOverlay: View get() = headerOverlay
    val actionButton: AppCompatButton get() = callToAction
    val actionHint: AppCompatButton get() = callToActionPlaceholder
    // Content visibility shows the call to action itself, so the bar that NativeAdBinder hides
    // for an ad without one stays hidden.
    val actionContainer: View get() = callToAction
    val muteButton: View get() = headerMutePlaceholder
    val headerImage: ImageFilterView get() = icon
    val headerSubtitle: AppCompatTextView get() = body
    val containerView: View get() = root
    val itemView: View get() = root
}
