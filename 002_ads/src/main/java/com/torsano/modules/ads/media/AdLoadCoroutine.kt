/*
 * Builds the clip page of a native ad (layout clip_native_ad): inflates it, binds the ad's assets,
 * mute buttons and AdChoices, rebinds it once it is laid out, and hands the host a native ad whose
 * view is that page. Video callbacks and player actions run the controller's clip-page steps.
 */
package com.torsano.modules.ads.media

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.modules.ads.R
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.modules.ads.views.AdViewHolder
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The invoke operator lets callers run the whole clip page build as AdLoadCoroutine(...). loadAd
 * is public so a rebind can run the same binding again.
 */
internal object AdLoadCoroutine {

    /**
     * Suspends until the page is built and reports through onAdEvent once, with nothing reported
     * when nativeAd is null.
     */
    suspend operator fun invoke(
        adContext: AdContext,
        nativeAd: NativeAd?,
        controller: AdController,
        adSource: String,
        adUnitId: String?,
        responseInfo: ResponseInfo?,
        onAdEvent: (StorytellerAd) -> Unit,
    ) {
        // A null ad returns before anything is inflated or registered, so the caller hears nothing
        // back.
        if (nativeAd == null) return
        val context = adContext.context
        // A throwaway FrameLayout is the parent so the layout params resolve, and attachToRoot is
        // false so nothing gets attached. The cast depends on clip_native_ad's root being a
        // NativeAdView.
        val root = LayoutInflater.from(context).inflate(R.layout.clip_native_ad, FrameLayout(context), false) as NativeAdView
        val holder = AdViewHolder(root)
        // isBinding is true only during the first loadAd call below. It is shared with
        // HeadlineTextWatcher and RebindThenPostListener.
        val isBinding = Ref.BooleanRef()
        // wasBinding records that the asset views were registered through setNativeAd, so loadAd
        // can skip doing it again for the same ad.
        val wasBinding = Ref.BooleanRef()
        // With one slot and DROP_OLDEST, emit never suspends, and a slow collector gets only the
        // newest pending action.
        val actions = MutableSharedFlow<StorytellerGamAdAction>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val instanceId = UUID.randomUUID().toString()
        val videoController = nativeAd.mediaContent?.videoController
        val hasVideo = nativeAd.mediaContent?.hasVideoContent() == true
        // Starts at IDLE, and handleAdAction overwrites it with each action the host sends, for
        // the video callbacks that share this Ref.
        val lastPlayerAction = Ref.ObjectRef<StorytellerPlayerAction>().apply { element = StorytellerPlayerAction.IDLE }
        // Registered like the story page's flow, so a click on the ad reaches this page's flow.
        val impressionId = nativeAd.responseInfo?.responseId
        // Only registered when the ad has a response id. releaseAd removes the entry only while it
        // still maps to this flow.
        if (impressionId != null) controller.viewStates[impressionId] = actions
        // The icons, and the video on every play, follow the host's mute state from the start.
        controller.muted = adContext.isMuted

        // Set only when the media has a video controller. stopVideo clears it again.
        videoController?.videoLifecycleCallbacks = NativeAdVideoCallbacks(
            Ref.BooleanRef(), lastPlayerAction, instanceId, controller, holder, videoController, actions,
            false, Ref.BooleanRef(), Ref.BooleanRef(), hasVideo, true, false, nativeAd, false, adContext,
        )
        val titleWatcher = HeadlineTextWatcher(isBinding, holder, nativeAd)
        holder.storytellerAdFragmentHeaderTitle.addTextChangedListener(titleWatcher)
        // All three mute buttons flip the controller's mute state, mute the video, redraw the
        // icons and emit the new state on this page's flow.
        listOf(holder.muteButton, holder.muteButton2, holder.muteButton3).forEach { button ->
            button.setOnClickListener {
                controller.muted = !controller.muted
                videoController?.mute(controller.muted)
                controller.applyMuteIcons(holder, controller.muted, adContext.uiTheme)
                controller.scope.launch { MuteToggleEmitter(actions, controller.muted).emit() }
            }
        }
        holder.overlay.setOnClickListener { controller.onVideoPlaybackToggled(holder, videoController, actions) }

        // Binding is flagged only around the first loadAd call. wasBinding starts false, so the
        // views are registered, and autoPlay is false, so building the page does not start
        // playback.
        isBinding.element = true
        loadAd(holder, wasBinding, context, adContext, true, true, nativeAd, controller, false, nativeAd, false)
        isBinding.element = false
        root.addOnLayoutChangeListener(
            RebindThenPostListener(context, nativeAd, nativeAd, adContext, holder, controller, isBinding, wasBinding, true, true, false, false),
        )

        // As on the story page: a pending delayed play is cancelled and the video callbacks dropped.
        fun stopVideo() {
            // remove returns the pending delayed play for this video, if there is one, so only
            // that job gets cancelled.
            videoController?.let { controller.videoJobs.remove(it)?.cancel() }
            videoController?.setVideoLifecycleCallbacks(null)
        }

        // Destroyed only stops the video. releaseAd also removes the watcher and the flow
        // registration and destroys the native ad.
        val ad = StorytellerStandardAd.NativeStandardAd(
            instanceId = instanceId,
            adView = root,
            viewStates = actions.asSharedFlow(),
            handleAdAction = { action ->
                lastPlayerAction.element = action
                when (action) {
                    StorytellerPlayerAction.Play -> controller.playVideoAd(holder, videoController, alignTopControllsDueToFilledAd = false)
                    is StorytellerPlayerAction.Pause -> videoController?.pause()
                    is StorytellerPlayerAction.MuteStateChanged -> {
                        // Takes the host's mute state so later plays and the mute buttons start
                        // from it.
                        controller.muted = action.isMuted
                        videoController?.mute(action.isMuted)
                        controller.applyMuteIcons(holder, action.isMuted, adContext.uiTheme)
                    }
                    StorytellerPlayerAction.Destroyed -> stopVideo()
                    else -> Unit
                }
            },
            isVideo = hasVideo,
            releaseAd = {
                stopVideo()
                holder.storytellerAdFragmentHeaderTitle.removeTextChangedListener(titleWatcher)
                impressionId?.let { controller.viewStates.remove(it, actions) }
                nativeAd.destroy()
            },
            pageId = adContext.pageId,
            storyId = adContext.storyId,
            enableNativeControls = videoController?.isCustomControlsEnabled == false,
        )
        // Paid events are reported against this host ad, and a null ad unit id is reported as an
        // empty string.
        nativeAd.setOnPaidEventListener { adValue -> NativeAdBinder.reportPaidEvent(ad, adUnitId.orEmpty(), adValue) }
        // createNativeAd receives controller.awaitVideoDuration(nativeAd) as an argument, so it is
        // evaluated before the host is notified.
        onAdEvent(
            StorytellerAd.createNativeAd(
                instanceId,
                nativeAd.headline,
                nativeAd.callToAction,
                impressionId,
                controller.awaitVideoDuration(nativeAd),
                ad,
                AdResponseMapper.toAdResponseInfo(adUnitId, responseInfo, adSource),
            ),
        )
    }

    /**
     * Binds [nativeAd]'s assets to the clip page: title, call to action (hidden without one),
     * media, mute icons and AdChoices; a new ad, or [forceRebind], registers the views again.
     */
    fun loadAd(
        holder: AdViewHolder,
        wasBinding: Ref.BooleanRef,
        context: Context,
        adContext: AdContext,
        showsMedia: Boolean,
        showsDescription: Boolean,
        nativeAd: NativeAd,
        renderer: AdController,
        autoPlay: Boolean,
        previousAd: NativeAd,
        forceRebind: Boolean,
    ) {
        holder.storytellerAdFragmentHeaderTitle.text = nativeAd.headline
        holder.callToAction.text = nativeAd.callToAction
        // The call-to-action bar is hidden when the ad's call to action is null or empty.
        holder.ctaContainer.isVisible = !nativeAd.callToAction.isNullOrEmpty()
        holder.mediaView.isVisible = showsMedia
        holder.storytellerAdFragmentDescriptionContent.isVisible = showsDescription
        // Registers again on the first bind, when forced, or when a different ad object is passed.
        // previousAd is compared by identity.
        if (!wasBinding.element || forceRebind || previousAd !== nativeAd) {
            holder.adView.headlineView = holder.storytellerAdFragmentHeaderTitle
            holder.adView.callToActionView = holder.callToAction
            holder.adView.mediaView = holder.mediaView
            // The headline, call-to-action and media views are assigned first, so setNativeAd
            // registers exactly those views.
            holder.adView.setNativeAd(nativeAd)
            wasBinding.element = true
        }
        renderer.applyMuteIcons(holder, renderer.muted, adContext.uiTheme)
        // Posted, so the header title is updated after the current layout pass.
        holder.adView.post(HeaderTitleUpdater(Ref.BooleanRef(), holder, nativeAd))
        renderer.alignClipAdChoices(holder)
        if (autoPlay) renderer.playVideoAd(holder, nativeAd.mediaContent?.videoController, alignTopControllsDueToFilledAd = false)
    }
}
