/*
 * Controls how a Google native ad page behaves inside a story player: where its AdChoices badge
 * sits, how touches on the overlays reach that badge, and when the ad video plays, pauses or drops
 * back to a non-interactive state. bindNativeAd and playVideoAd move the AdChoices wrapper out of
 * the ad view into a holder container. They apply placement at once and again after layout,
 * because view bounds are only valid once layout has run. handlePlayerAction turns player events
 * into call-to-action visibility, touch bindings and delayed playback. Pending delayed-play jobs
 * are kept per VideoController in videoJobs and pending hide jobs per ad root in adViewJobs, so
 * each new request cancels the one it replaces.
 */
package com.torsano.modules.ads.media

import android.graphics.Rect
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.R.attr
import androidx.appcompat.R.dimen
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torsano.R.drawable
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.StorytellerGoogleAdSource
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.theme.builders.ThemeBuilder
import com.torsano.domain.entities.theme.builders.UiTheme
import com.torsano.modules.ads.R
import com.torsano.modules.ads.features.nativeads.CustomOverlay
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.views.AdViewHolder
import com.torsano.modules.ads.databinding.AdViewHolder as StoryAdViewHolder
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Holds per-instance playback and gesture state in plain fields, with coroutine jobs that run on
 * the main dispatcher.
 */
class AdController {

    /**
     * Decides which view under an overlay should take a touch; a non-null findTouchTarget result
     * means the overlay intercepts and forwards the touch.
     */
    val hitTester = StoryMediaDomProber()
    /**
     * Last mute state received through MuteStateChanged, written alongside the controller's own
     * mute call.
     */
    var muted = false
    /**
     * Set on Restart and cleared on Finished only when the ids match, so a late Finished for an
     * older page leaves a newer page's id in place.
     */
    var currentPageId: String? = null
    /**
     * At most one pending delayed play per controller: put returns the job it replaced, and that
     * job is cancelled. Entries are removed on pause and on Destroyed.
     */
    val videoJobs = ConcurrentHashMap<VideoController, Job>()
    /**
     * Pending hide jobs keyed by the ad root. A job removes its own entry on completion, and Play,
     * Restart, current-page Pause and Destroyed cancel it.
     */
    val adViewJobs = ConcurrentHashMap<NativeAdView, Job>()
    val viewStates = ConcurrentHashMap<String, MutableSharedFlow<StorytellerGamAdAction>>()
    /**
     * Main dispatcher so the jobs can touch views. SupervisorJob so one failed job does not cancel
     * its siblings.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Returns the launched Job. If it is cancelled during the delay, play() and onResumed never
     * run, which is how a pause overrides a pending play.
     */
    private fun DelayedPlaybackTask(
        delayMs: Long,
        mediaController: VideoController,
        alignTopControllsDueToFilledAd: Boolean,
        onResumed: (() -> Unit)? = null
    ) = scope.launch {
        delay(delayMs)
        mediaController.play()
        onResumed?.invoke()
    }

    /**
     * Bind the AdChoices placement and overlay touch handling of a native ad.
     * AdChoices go bottom-end for AdMob ads on tablets, top-end for other AdMob ads
     * and bottom-start otherwise. For 9:16 video at top-end the container starts hidden.
     */
    fun bindNativeAd(
        holder: StoryAdViewHolder,
        mediaContent: MediaContent?,
        mediaEventSignal: String,
        onGetControlPassThroughState: () -> StoryMediaControlPassThroughState?,
    ): AdChoicesPlacementRef {
        // A smallest width of 600dp or more counts as a tablet, for example 720 on a tablet and
        // 411 on a phone.
        val smallestScreenWidthDp = holder.root.context.resources.configuration.smallestScreenWidthDp

        val isTablet = smallestScreenWidthDp >= 600
        val isAdMob = mediaEventSignal.equals(
            StorytellerGoogleAdSource.ADMOB.analyticsValue,
            ignoreCase = true,
        )
        // Worked cases: a signal of "AdMob" in any letter case on a 720dp device gives BOTTOM_END,
        // the same signal on a 411dp phone gives TOP_END, and any other signal gives BOTTOM_START.
        val placement = when {
            isAdMob && isTablet -> AdChoicesPlacement.BOTTOM_END
            mediaEventSignal.equals(
                StorytellerGoogleAdSource.ADMOB.analyticsValue,
                ignoreCase = true
            ) -> AdChoicesPlacement.TOP_END

            else -> AdChoicesPlacement.BOTTOM_START
        }
        // True only at TOP_END when the aspect ratio is within 0.01 of 9/16 (0.5625). A ratio of
        // 0.56 passes, 0.6 fails, and a null mediaContent gives false.
        val portraitVideoFilledAd = placement == AdChoicesPlacement.TOP_END &&
            mediaContent != null && abs(mediaContent.aspectRatio - (9f / 16f)) < 0.01f

        // A portrait video starts with its badge hidden; applyAdChoicesPlacement later decides
        // whether it is shown, using real sizes.
        holder.adChoicesContainer.isVisible = !portraitVideoFilledAd
        holder.leftEdge.isVisible = true
        holder.overlay.isVisible = true

        // Holds the AdChoices view so later placement passes and touch handling can reach it.
        val adChoicesViewRef = Ref.ObjectRef<ViewGroup?>()

        // Function to apply the proper AdChoices placement
        applyAdChoicesPlacement(
            adChoicesViewRef = adChoicesViewRef,
            holder = holder,
            placement = placement,
            alignTopControllsDueToFilledAd = portraitVideoFilledAd,
            mediaContent = mediaContent,
        )

        // Apply the placement again once the ad view has been laid out.
        if (holder.adView.isLaidOut && !holder.adView.isLayoutRequested) {
            // Bounds are already valid, so the post-layout pass runs now. Running placement twice
            // is harmless because the second call reuses the wrapper already in the container.
            applyAdChoicesPlacement(
                adChoicesViewRef = adChoicesViewRef,
                holder = holder,
                placement = placement,
                alignTopControllsDueToFilledAd = portraitVideoFilledAd,
                mediaContent = mediaContent,
            )
        } else {
            // doOnLayout runs its block once, after the next layout, when global rects and sizes
            // are real.
            holder.adView.doOnLayout {
                applyAdChoicesPlacement(
                    adChoicesViewRef = adChoicesViewRef,
                    holder = holder,
                    placement = placement,
                    alignTopControllsDueToFilledAd = portraitVideoFilledAd,
                    mediaContent = mediaContent,
                )
            }
        }

        // The lambdas read adChoicesViewRef.element on each touch, so they see a wrapper assigned
        // later by the post-layout pass.
        holder.root.attachOverlayTouch(
            leftEdge = holder.leftEdge,
            overlay = holder.overlay,
            onGetAdChoices = { adChoicesViewRef.element },
            onGetControlPassThroughState = onGetControlPassThroughState,
        )

        // Carries the same reference and arguments used above, so placement can be applied again
        // later with identical inputs.
        return AdChoicesPlacementRef(
            adChoicesViewRef,
            this,
            holder,
            placement,
            portraitVideoFilledAd,
            mediaContent,
        )
    }

    /**
     * Configure touch interception for the left edge and the overlay so touches
     * can reach the AdChoices element.
     */
    private fun View.attachOverlayTouch(
        leftEdge: View,
        overlay: CustomOverlay,
        onGetAdChoices: () -> ViewGroup?,
        onGetControlPassThroughState: () -> StoryMediaControlPassThroughState?,
    ) {
        // Intercept a touch when the hit tester finds a target under it,
        // then forward the touch to that target in its own coordinates.
        val viewsToIntercept: List<View> = listOf(leftEdge, overlay)
        // Only CustomOverlay views get the interceptor. Any other view in the list has its touch
        // listener cleared instead.
        viewsToIntercept.forEach { view ->
            (view as? CustomOverlay)?.let {
                // Both providers are queried on every event, so interception follows the current
                // AdChoices view and pass-through state rather than their values at bind time.
                it.shouldInterceptTouchEvent = { event ->
                    StoryMediaDomProber.findTouchTarget(
                        event,
                        onGetAdChoices(),
                        onGetControlPassThroughState()
                    ) != null
                }

                // Runs the hit test again instead of reusing the result from the intercept check,
                // so it forwards to whatever is under the touch now.
                it.passTouchEventToUnderlyingView = { event ->
                    val target = StoryMediaDomProber.findTouchTarget(
                        event,
                        onGetAdChoices(),
                        onGetControlPassThroughState()
                    )
                    if (target != null) {
                        val rect = Rect()
                        // Targets that are off screen or have zero area are skipped, and the touch
                        // is dropped.
                        if (target.getGlobalVisibleRect(rect) && !rect.isEmpty) {
                            // The copy leaves the caller's event untouched. Its location is
                            // shifted from screen coordinates into the target's space, so rawX
                            // 1000 with rect.left 950 becomes x 50. The copy is recycled once
                            // dispatch returns.
                            val eventCopy = MotionEvent.obtain(event)
                            eventCopy.setLocation(event.rawX - rect.left, event.rawY - rect.top)
                            target.dispatchTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                }
            } ?: run {
                // Views that are not CustomOverlay lose any touch listener set earlier.
                view.setOnTouchListener(null)
            }
        }
    }

    /**
     * Shows the CTA and its container and removes the hint, the opposite of the hidden state.
     */
    private fun showCallToAction(holder: AdViewHolder) {
        DelegatingLogger.info("Showing CTA")
        holder.adView.callToActionView?.visibility = View.VISIBLE
        holder.ctaContainer.visibility = View.VISIBLE
        holder.hintView.visibility = View.GONE
    }

    /**
     * A playbackState of exactly 1 takes the pause branch. Any other state, including a null
     * controller, goes to the play branch.
     */
    fun onVideoPlaybackToggled(
        holder: AdViewHolder,
        mediaController: VideoController?,
        actionFlow: MutableSharedFlow<StorytellerGamAdAction>
    ) {
        val currentPlaybackState = mediaController?.playbackState
        if (currentPlaybackState == 1) {
            DelegatingLogger.info("Video paused")
            pauseVideo(mediaController)
            holder.pauseOverlay.visibility = View.VISIBLE
            // tryEmit does not suspend, and its Boolean result is ignored.
            actionFlow.tryEmit(StorytellerGamAdAction.NativeAdPaused)
            return
        }

        DelegatingLogger.info("Video played")
        // Passing false means no remount and the shorter 500 ms delay before play.
        playVideoAd(view = holder, mediaController = mediaController, alignTopControllsDueToFilledAd = false)
        holder.pauseOverlay.visibility = View.GONE
        actionFlow.tryEmit(StorytellerGamAdAction.NativeAdResumed)
    }


    /**
     * Wall-clock time of the last ACTION_DOWN, used on ACTION_UP to measure how long the press
     * lasted.
     */
    private var pressStartTime = 0L
    /**
     * While true, ACTION_UP ends a long press instead of counting as a tap. MOVE (when the
     * detector handled it), UP and CANCEL reset it.
     */
    var longPressActive = false

    /**
     * Always returns true, so the caller consumes the whole gesture stream. A quick tap maps to
     * the next page.
     */
    fun handleGestureTouch(
        holder: StoryAdViewHolder,
        gestureDetector: GestureDetector,
        ev: MotionEvent,
        action: (StorytellerGamAdAction) -> Unit,
    ): Boolean {
        processGestureTouch(holder, gestureDetector, ev, action) { notifyNextPage(action) }
        return true
    }

    /**
     * Cancels the pending delayed play before pausing. Without this, a play scheduled earlier
     * would restart the video after the pause.
     */
    private fun AdController.pauseVideo(mediaController: VideoController?) {
        if (mediaController == null) return

        videoJobs.remove(mediaController)?.cancel()
        DelegatingLogger.info("Pausing ad")
        mediaController.pause()
    }

    fun playVideoAd(
        view: AdViewHolder,
        mediaController: VideoController?,
        alignTopControllsDueToFilledAd: Boolean,
    ) {

        if (alignTopControllsDueToFilledAd) {
            // Remounting forces a fresh attach and layout of the ad root before the video starts.
            view.performAdViewRemountWorkAround()
        }

        // With a remount the wait is 850 ms, otherwise 500 ms.
        val delay: Long =
            if (alignTopControllsDueToFilledAd) 850 else 500 // Longer delay after a remount

        // Schedules play. After it fires, refreshAdView remounts again and re-sets the media
        // content. A pending job for the same controller is cancelled by the put.
        mediaController?.run {
            DelayedPlaybackTask(
                delay,
                this@run,
                alignTopControllsDueToFilledAd
            ) {
                view.refreshAdView()
            }.also { job ->
                videoJobs.put(this@run, job)?.cancel()
            }
        }

        // The pause overlay goes away right away, before the delayed play actually starts the
        // video.
        view.pauseOverlay.visibility = View.GONE

        // The first pass moves the wrapper into the container even before layout, so touch
        // forwarding is wired early.
        alignClipAdChoices(view)

        // The listener is created on every call but only registered when layout is not ready yet.
        val observer = LayoutChangeListener(this@AdController, view)

        // Apply placement based on the current layout state
        if (view.adView.isLaidOut && !view.adView.isLayoutRequested) {
            // Bounds are valid, so the wrapper move is retried and then aligned to the media top.
            alignClipAdChoices(view)
            // Needs real global rects, which is why it runs only here or from the layout listener.
            alignAdChoices(view)
        } else {
            // Apply after the ad view has been laid out
            view.adView.addOnLayoutChangeListener(observer)
        }
    }

    /**
     * Same gesture handling as handleGestureTouch, but a quick tap maps to the previous page and
     * nothing is returned.
     */
    fun handlePreviousTouch(
        holder: StoryAdViewHolder,
        gestureDetector: GestureDetector,
        ev: MotionEvent,
        action: (StorytellerGamAdAction) -> Unit,
    ) {
        // Handle long presses
        processGestureTouch(
            holder = holder,
            gestureDetector = gestureDetector,
            ev = ev,
            action = action,
            onTap = { notifyPreviousPage(action) },
        )
    }

    private fun notifyNextPage(action: (StorytellerGamAdAction) -> Unit) {
        DelegatingLogger.info("Next page clicked")
        action.invoke(StorytellerGamAdAction.NextPage)
    }

    private fun notifyPreviousPage(action: (StorytellerGamAdAction) -> Unit) {
        DelegatingLogger.info("Previous page clicked")
        action.invoke(StorytellerGamAdAction.PreviousPage)
    }

    /**
     * Maps each player event onto playback, CTA visibility and touch bindings. The controller may
     * be null, in which case only the view changes happen.
     */
    fun handlePlayerAction(
        holder: StoryAdViewHolder,
        result: StorytellerPlayerAction,
        mediaController: VideoController?,
        onOverlayTouch: (MotionEvent) -> Boolean,
        onHandleNextTouch: (MotionEvent) -> Boolean,
    ) {
        val mediaHeight = holder.mediaView.height
        // The height is only logged, as a sign that the media view has not been laid out yet.
        if (mediaHeight == 0) DelegatingLogger.info("Media view height is 0")
        when (result) {
            is StorytellerPlayerAction.Pause -> {
                // Every Pause stops playback and cancels any pending play first.
                pauseVideo(mediaController)
                if (!result.isCurrent) {
                    val root = holder.root
                    // A page that is not current drops back to the hidden state in a tracked job,
                    // and a newer job for the same root cancels this one.
                    val job = scope.launch {
                        // Return to the non-interactive state while this page is not current
                        hideCallToActionState(holder, mediaController)
                    }
                    // The two-argument remove drops the entry only if it still maps to this job,
                    // so a replacement job stays tracked. Dispatchers.Main posts the coroutine
                    // instead of running it in place, so the put below happens first.
                    job.invokeOnCompletion { adViewJobs.remove(root, job) }
                    adViewJobs.put(root, job)?.cancel()
                } else {
                    // Current page: show CTA and rebind touches
                    adViewJobs.remove(holder.root)?.cancel()
                    // Cancelling any pending hide above keeps it from hiding the CTA shown here.
                    // The real handlers are then rebound in place of the consuming ones.
                    DelegatingLogger.info("Showing CTA")
                    holder.adView.callToActionView?.visibility = View.VISIBLE
                    holder.actionButton.visibility = View.VISIBLE
                    holder.actionHint.visibility = View.GONE
                    holder.setHeaderAndActionVisibility(visible = true)

                    holder.setContentVisible(visible = true)
                    bindSideOverlayTouches(holder, onHandleNextTouch)
                    bindOverlayTouches(holder, onOverlayTouch)
                }
            }

            StorytellerPlayerAction.Play -> {
                // Cancels a pending hide so it cannot undo what is shown here. Play always uses
                // the 500 ms delay with no remount.
                adViewJobs.remove(holder.root)?.cancel()
                DelegatingLogger.info("Showing CTA")
                holder.adView.callToActionView?.visibility = View.VISIBLE
                holder.actionButton.visibility = View.VISIBLE
                holder.actionHint.visibility = View.GONE

                mediaController?.run {
                    DelayedPlaybackTask(500, this@run, false)
                        .also { job ->
                            videoJobs.put(this@run, job)?.cancel()
                        }
                }

                holder.setHeaderAndActionVisibility(visible = true)
                holder.setContentVisible(visible = true)
                bindSideOverlayTouches(holder, onHandleNextTouch)
                bindOverlayTouches(holder, onOverlayTouch)
            }

            StorytellerPlayerAction.Transition -> {
                // Only the header and action button are shown; playback and touches are unchanged.
                holder.setHeaderAndActionVisibility(visible = true)
            }

            is StorytellerPlayerAction.Finished -> {
                DelegatingLogger.info("Ad finished (pageId=${result.id})")
                // The id comparison keeps a stale Finished from clearing the current page id.
                if (currentPageId == result.id) {
                    currentPageId = null
                }
                // Return to non-interactive overlay state
                hideCallToActionState(holder, mediaController)
            }

            is StorytellerPlayerAction.Restart -> {
                // Restart cancels a pending hide and shows the CTA, but it does not start playback
                // or rebind touches itself.
                adViewJobs.remove(holder.root)?.cancel()
                DelegatingLogger.info("Ad restarted (pageId=${result.id}), media view height: ${holder.mediaView.height}")
                currentPageId = result.id
                // Show CTA now that playback has restarted
                DelegatingLogger.info("Showing CTA")
                holder.adView.callToActionView?.visibility = View.VISIBLE
                holder.actionButton.visibility = View.VISIBLE
                holder.actionHint.visibility = View.GONE
                holder.setContentVisible(visible = true)
            }

            StorytellerPlayerAction.Destroyed -> {
                // Both pending jobs are cancelled and the video lifecycle callbacks are detached;
                // the video itself is not paused here.
                mediaController?.let { videoJobs.remove(it)?.cancel() }
                adViewJobs.remove(holder.root)?.cancel()
                mediaController?.setVideoLifecycleCallbacks(null)
            }

            is StorytellerPlayerAction.MuteStateChanged -> {
                muted = result.isMuted
                // Skipped when the controller is null, while the field is still updated.
                mediaController?.mute(result.isMuted)
            }

            is StorytellerPlayerAction.MuteButtonEnabled -> {
                // GONE rather than INVISIBLE, so the button frees its layout space.
                holder.muteButton.visibility = if (result.isEnabled) View.VISIBLE else View.GONE
            }

            StorytellerPlayerAction.HideCTA -> {
                // Hide CTA and hint
                holder.adView.callToActionView?.visibility = View.GONE
                holder.actionButton.visibility = View.GONE
                holder.actionHint.visibility = View.GONE
            }

            else -> Unit
        }
    }

    // Helper to hide CTA-related things when returning to base state
    fun hideCallToActionState(view: StoryAdViewHolder, videoController: VideoController?) {
        // Called from the Pause job for non-current pages and from Finished.
        DelegatingLogger.info("Hiding CTA")
        view.adView.callToActionView?.visibility = View.GONE
        view.actionButton.visibility = View.GONE
        view.actionHint.visibility = View.VISIBLE

        // Goes through pauseVideo, so a pending delayed play is cancelled too.
        videoController?.also { pauseVideo(it) }

        view.setContentVisible(visible = false)

        // Handlers that always return true consume every touch, so neither tap navigation nor
        // overlay actions react in this state.
        bindSideOverlayTouches(view) { _ -> true }
        bindOverlayTouches(view) { _ -> true }
    }

    /**
     * The listener's Boolean decides whether the touch is consumed.
     */
    private fun handleTouch(listener: (MotionEvent) -> Boolean, view: View?, event: MotionEvent): Boolean =
        listener(event)

    /** Builds the story page for [nativeAd] and hands the native ad to [onResult]. */
    suspend fun bindStoriesAd(
        adContext: AdContext,
        nativeAd: NativeAd,
        adSource: String,
        requestId: String,
        responseInfo: ResponseInfo?,
        onResult: (StorytellerAd) -> Unit,
    ) = NativeAdBinder(adContext, nativeAd, this, adSource, requestId, responseInfo, onResult).bind()

    /** A single tap held on the story page: the long press. */
    suspend fun handleSingleTap(holder: StoryAdViewHolder, actions: MutableSharedFlow<StorytellerGamAdAction>) =
        LongPressTask(this, actions, holder).run()

    /** Tells the ad's flow that its call to action was tapped. */
    suspend fun emitAdClicked(adId: String) = NativeAdTapEmitter(this, adId).emit()

    suspend fun runAdLoad(
        context: AdContext,
        nativeAd: NativeAd?,
        adUnitId: String?,
        responseInfo: ResponseInfo?,
        adSource: String,
        onAdEvent: (StorytellerAd) -> Unit
    ) = coroutineScope {
        // coroutineScope suspends until every coroutine started in its scope completes, and
        // returns what AdLoadCoroutine yields for this controller and page.
        AdLoadCoroutine(context, nativeAd, this@AdController, adSource, adUnitId, responseInfo, onAdEvent)
    }

    /** Set visibility for all content-related views (used for entrance animation) */
    private fun StoryAdViewHolder.setContentVisible(visible: Boolean) {
        adView.isVisible = visible
        actionContainer.isVisible = visible
    }

    /** Apply theme icons to all mute buttons for the current mute state */
    fun applyMuteIcons(
        holder: AdViewHolder,
        muted: Boolean,
        theme: UiTheme.Theme
    ) {
        // The theme's icon for the current state; a null value falls through to the packaged
        // drawable below.
        val muteIcon = if (muted) {
            theme.player.icons.mute.muted
        } else {
            theme.player.icons.mute.unmuted
        }

        val drawableFallback = if (muted) drawable.storyteller_ic_player_sound_off else drawable.storyteller_ic_player_sound_on

        // All three mute buttons always get the same icon.
        listOf(holder.muteButton, holder.muteButton2, holder.muteButton3).forEach { button ->
            when (muteIcon) {
                is ThemeBuilder.StorytellerResource.StorytellerDrawable.DrawableFile -> {
                    // File-backed theme icons are not applied here; the packaged drawable for the
                    // same state is used instead.
                    DelegatingLogger.warn("File-backed mute icons are not supported in native ads yet; using packaged fallback")
                    button.setImageResource(drawableFallback)
                }
                is ThemeBuilder.StorytellerResource.StorytellerDrawable.DrawableResource -> {
                    button.setImageResource(muteIcon.drawable)
                }
                null -> {
                    button.setImageResource(drawableFallback)
                }
            }
        }
    }

    /**
     * Poll the ad's video duration until it is known or the timeout passes.
     * Returns at least 5, and 5 for ads without video content.
     */
    suspend fun awaitVideoDuration(nativeAd: NativeAd): Int {
        // Ads without video content return 5 immediately, without polling.
        val mediaContent = nativeAd.mediaContent
        if (mediaContent == null || !mediaContent.hasVideoContent()) return 5

        var elapsed = 0L
        // Polls every 100 ms while elapsed is below 1500 ms, so at most 15 reads (elapsed 0 to
        // 1400) before falling back to 5.
        while (elapsed < POLL_DURATION_TIMEOUT_MS) {
            val polledDuration = nativeAd.mediaContent?.duration?.toInt() ?: 0
            if (polledDuration > 0) {
                // The duration is truncated, then raised to at least 5: 3.2 becomes 5 and 12.7
                // becomes 12.
                val duration = polledDuration.coerceAtLeast(5)
                DelegatingLogger.info("Native ad duration resolved: $duration (after ${elapsed}ms)")
                return duration
            }
            delay(POLL_DURATION_INTERVAL_MS)
            elapsed += POLL_DURATION_INTERVAL_MS
        }

        // Timeout: fall back to the default duration
        DelegatingLogger.warn("Native ad duration timeout, using default: 5")
        return 5
    }

    companion object {

        // Polling configuration for the native ad duration
        private const val POLL_DURATION_TIMEOUT_MS = 1500L
        private const val POLL_DURATION_INTERVAL_MS = 100L

        /** Detach and re-attach the ad root at the same index so it is laid out again. */
        fun AdViewHolder.performAdViewRemountWorkAround() {
            // Without a ViewGroup parent there is nothing to remount, so the call does nothing.
            val parent = adRoot.parent as? ViewGroup ?: return
            val index = parent.indexOfChild(adRoot)
            val originalParams = adRoot.layoutParams
            // Removing and re-adding at the same index with the original params keeps the sibling
            // order and sizing while forcing a fresh attach.
            parent.removeView(adRoot)
            parent.addView(adRoot, index.coerceAtLeast(0), originalParams)
            // Request layout and redraw
            adRoot.requestLayout()
            adRoot.invalidate()
            mediaView.requestLayout()
            mediaView.invalidate()
        }

        /**
         * Reassigning the same media content to the media view makes it rebind, then layout is
         * requested on both views.
         */
        private fun AdViewHolder.refreshAdView() {
            performAdViewRemountWorkAround()

            // Re-set the media content and request a new layout
            val mediaContent = mediaView.mediaContent
            mediaView.mediaContent = mediaContent
            mediaView.requestLayout()
            adView.requestLayout()
        }
    }

    /**
     * Sets the container gravity, then moves or reuses the AdChoices wrapper and records it in the
     * reference. Finally it sets top padding and visibility for both the container and the
     * wrapper.
     */
    fun applyAdChoicesPlacement(
        adChoicesViewRef: Ref.ObjectRef<ViewGroup?>,
        holder: StoryAdViewHolder,
        placement: AdChoicesPlacement,
        alignTopControllsDueToFilledAd: Boolean,
        mediaContent: MediaContent?,
    ) {
        // Position the AdChoices container.
        holder.adChoicesContainer.setAdChoicesGravity(placement.gravity)

        // Move the AdChoices wrapper out of the ad view into our container,
        // or reuse the one that was already moved there.
        adChoicesViewRef.element = if (holder.adChoicesContainer.childCount == 0) {
            // The first image's parent is treated as the wrapper and is moved out of its own
            // parent into the container. If any link in that chain is missing, the reference
            // becomes null.
            AdViewUtils.findFirstImage(holder.adView)?.let { interiorImageView ->
                // Grab parent = Wrapper
                (interiorImageView.parent as? ViewGroup)?.let { wrapper ->
                    // Grab parent = Group Container
                    (wrapper.parent as? ViewGroup)?.let { adChoicesGroup ->
                        // Move from old parent to our container.
                        adChoicesGroup.removeView(wrapper)
                        holder.adChoicesContainer.addView(wrapper)
                        wrapper.applyFrameGravity(placement.gravity)
                        wrapper
                    }
                }
            }
        } else {
            (holder.adChoicesContainer.getChildAt(0) as? ViewGroup)?.also {
                // Later passes reuse the wrapper already moved, re-applying gravity only.
                it.applyFrameGravity(placement.gravity)
            }
        }

        // The portrait case is checked again with real sizes. If the media does not fill the card,
        // both the container and the wrapper are hidden.
        if (alignTopControllsDueToFilledAd) {
            if (!holder.isPortraitVideoFilledAd(mediaContent)) {
                holder.adChoicesContainer.isVisible = false
                adChoicesViewRef.element?.isVisible = false
                return
            }
            // The badge is shown only when a wrapper was found and placeAdChoices positioned it.
            val showAdChoices =
                adChoicesViewRef.element != null && placeAdChoices(holder, mediaContent, placement)
            holder.adChoicesContainer.isVisible = showAdChoices
            adChoicesViewRef.element?.isVisible = showAdChoices
        } else {
            // The result is ignored here; the container and wrapper are shown even when bounds
            // were not ready.
            placeAdChoices(holder, mediaContent, placement)
            // Always show the container in this case
            holder.adChoicesContainer.isVisible = true
            adChoicesViewRef.element?.isVisible = true
        }
    }


    /**
     * Set the AdChoices container's top padding for the placement.
     * Returns whether the container was placed.
     */
    private fun AdController.placeAdChoices(
        holder: StoryAdViewHolder,
        mediaContent: MediaContent?,
        placement: AdChoicesPlacement,
    ): Boolean {

        // Returns true when the container was positioned and false when it is empty or bounds are
        // not ready.
        holder.adChoicesContainer.setAdChoicesGravity(placement.gravity)

        // An empty container means the wrapper has not been moved yet.
        if (holder.adChoicesContainer.childCount == 0) {
            return false
        }

        // Bottom placements need no offset, so any earlier top padding is cleared.
        if (placement != AdChoicesPlacement.TOP_END) {
            holder.adChoicesContainer.applyTopPadding(0)
            return true
        }

        // Portrait filled video offsets by twice the action bar height: 56dp at density 3 is 168
        // px, which gives 336 px of padding.
        if (holder.isPortraitVideoFilledAd(mediaContent)) {
            // Offset AdChoices by twice the action bar height
            val context = holder.root.context
            val typedValue = TypedValue()
            // Uses the theme's actionBarSize when it resolves, otherwise the AppCompat default
            // action bar height.
            val actionBarSize = if (context.theme.resolveAttribute(attr.actionBarSize, typedValue, true)) {
                TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
                    .coerceAtLeast(0)
            } else {
                context.resources.getDimensionPixelSize(dimen.abc_action_bar_default_height_material)
                    .coerceAtLeast(0)
            }
            val topPadding = (actionBarSize * 2f).roundToInt().coerceAtLeast(0)
            holder.adChoicesContainer.applyTopPadding(topPadding)
            return true
        }

        // Otherwise the container is lined up with the top edge of the media view, using on-screen
        // rects.
        val containerRect = Rect()
        val mediaRect = Rect()

        val isContainerVisible = holder.adChoicesContainer.getGlobalVisibleRect(containerRect)
        val isMediaVisible = holder.mediaView.getGlobalVisibleRect(mediaRect)

        if (isContainerVisible && isMediaVisible && !containerRect.isEmpty && !mediaRect.isEmpty) {
            // Offset the container down to the media top edge
            val offset = (mediaRect.top - containerRect.top).coerceAtLeast(0)
            holder.adChoicesContainer.setPadding(0, offset, 0, 0)
            return true
        }

        // Bounds are not ready, so the padding is cleared and false is returned.
        holder.adChoicesContainer.applyTopPadding(0)
        return false
    }

    private fun View.applyTopPadding(top: Int) {
        // Skips setPadding when nothing changes, avoiding a layout request on every pass.
        if (paddingTop != top) {
            setPadding(paddingLeft, top, paddingRight, paddingBottom)
        }
    }

    /**
     * Normalises the container to top-end, moves the first image's parent into it, and points the
     * overlay's touch interception at it. It returns early, without changes, whenever a step
     * cannot complete, and a later pass tries again.
     */
    fun alignClipAdChoices(holder: AdViewHolder) {
        holder.adChoicesContainer.applyTopEndGravity()

        if (holder.adChoicesContainer.childCount == 0) {
            val adChoicesView = AdViewUtils.findFirstImage(holder.adView)
            if (adChoicesView == null) {
                // Called again from playVideoAd after layout, so a missing image here is retried
                // there.
                DelegatingLogger.info("Clip AdChoices view not found yet; retrying on next alignment pass")
                return
            }
            val parent = adChoicesView.parent as? ViewGroup
            if (parent == null) {
                DelegatingLogger.warn("Clip AdChoices parent is not a ViewGroup")
                return
            }
            val group = parent.parent as? ViewGroup
            if (group == null) {
                DelegatingLogger.warn("Clip AdChoices grandparent is not a ViewGroup")
                return
            }

            // The move is skipped when the wrapper is already in the container. It is also
            // abandoned if removal leaves the wrapper attached, because addView would fail on a
            // view that still has a parent.
            if (parent.parent != holder.adChoicesContainer) {
                try {
                    group.removeView(parent)
                    if (parent.parent != null) {
                        DelegatingLogger.warn("Clip AdChoices parent is still attached after detach; retrying on next alignment pass")
                        return
                    }
                    holder.adChoicesContainer.addView(parent)
                } catch (e: IllegalStateException) {
                    DelegatingLogger.warn("Clip AdChoices reparent failed; retrying on next alignment pass")
                    return
                }
            }

            parent.applyFrameGravity(Gravity.TOP or Gravity.END)
            // The overlay intercepts touches inside the container's on-screen rect and passes them
            // on, unchanged, to the wrapper.
            holder.overlay.shouldInterceptTouchEvent = {
                isTouchInsideView(holder, it)
            }

            holder.overlay.passTouchEventToUnderlyingView = {
                passTouchToView(parent, it)
            }
        } else {
            // Make sure it is top-end
            holder.adChoicesContainer.getChildAt(0)?.applyFrameGravity(Gravity.TOP or Gravity.END)
        }

    }

    /**
     * Compares screen coordinates: setLocation(rawX, rawY) makes x and y equal the raw values, and
     * the rect comes from getGlobalVisibleRect. With a rect of (900,50)-(1000,110), a raw touch at
     * (950,80) is inside.
     */
    private fun isTouchInsideView(holder: AdViewHolder, motionEvent: MotionEvent): Boolean {
        val rect = Rect()
        holder.adChoicesContainer.getHitRect(rect)
        val eventCopy = MotionEvent.obtain(motionEvent)
        holder.adChoicesContainer.getGlobalVisibleRect(rect)
        eventCopy.setLocation(eventCopy.rawX, eventCopy.rawY)
        val isInside = rect.contains(eventCopy.x.toInt(), eventCopy.y.toInt())
        eventCopy.recycle()
        return isInside
    }

    private fun passTouchToView(
        parent: ViewGroup,
        motionEvent: MotionEvent,
    ) {
        // The event keeps its original coordinates; no offset into the wrapper's space is applied.
        parent.dispatchTouchEvent(motionEvent)
    }

    /**
     * Same media-top alignment as placeAdChoices, but always at top-end and without clearing
     * padding when bounds are missing.
     */
    fun alignAdChoices(view: AdViewHolder) {
        // Reposition the AdChoices container after the ad view has been laid out.
        view.adChoicesContainer.applyTopEndGravity()

        // Ensure we don't try to manipulate views that do not exist yet
        if (view.adChoicesContainer.childCount == 0) {
            return
        }

        val containerRect = Rect()
        val mediaRect = Rect()

        val isContainerVisible = view.adChoicesContainer.getGlobalVisibleRect(containerRect)
        val isMediaVisible = view.mediaView.getGlobalVisibleRect(mediaRect)

        if (!isContainerVisible || !isMediaVisible || containerRect.isEmpty || mediaRect.isEmpty) {
            // Layout is not ready yet; skip alignment until the next pass.
            DelegatingLogger.info("Skip AdChoices alignment: bounds are not ready yet")
            return
        }

        // With a container top of 100 and a media top of 240, the padding set below is 140.
        val contactViewTop = containerRect.top
        val mediaViewTop = mediaRect.top

        // Work out how far the adChoicesContainer sits above the media top edge.
        val offset = (mediaViewTop - contactViewTop).coerceAtLeast(0)

        // Offset the container down to the media top edge.
        view.adChoicesContainer.setPadding(0, offset, 0, 0)
    }

    /**
     * The existing params are kept only when they are already wrap-content with this gravity.
     * Otherwise new FrameLayout params replace them, which also drops any margins.
     */
    private fun View.setAdChoicesGravity(gravity: Int) {
        // Replace the layout params only when they differ
        (layoutParams as? FrameLayout.LayoutParams)
            ?.takeIf {
                it.gravity == gravity &&
                    it.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                    it.height == ViewGroup.LayoutParams.WRAP_CONTENT
            }
            ?: run {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity
                )
            }
    }

    /**
     * Same as setAdChoicesGravity, with the gravity fixed at top-end.
     */
    private fun View.applyTopEndGravity() {
        // Normalize the AdChoices container layout params to wrap content at top-end.
        val desiredGravity = Gravity.TOP or Gravity.END
        (layoutParams as? FrameLayout.LayoutParams)?.takeIf {
            it.gravity == desiredGravity &&
                it.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                it.height == ViewGroup.LayoutParams.WRAP_CONTENT
        } ?: run {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                desiredGravity
            )
        }
    }

    // Apply the frame gravity only when it differs, and reset any translation.
    private fun View.applyFrameGravity(gravity: Int) {
        (layoutParams as? FrameLayout.LayoutParams)?.takeIf {
            // Same replacement rule as setAdChoicesGravity, applied to the wrapper inside the
            // container.
            it.gravity == gravity &&
                it.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                it.height == ViewGroup.LayoutParams.WRAP_CONTENT
        } ?: run {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity
            )
        }

        // Clears any translation so the moved wrapper sits exactly where its gravity puts it.
        translationX = 0f
        translationY = 0f
    }

    /** Set visibility for all header elements (used for entrance animation) */
    fun StoryAdViewHolder.setHeaderAndActionVisibility(visible: Boolean) {
        // The action button is toggled here too, so Transition and the long-press resets also show
        // it.
        headerImage.isVisible = visible
        headerAdBadge.isVisible = visible
        headerTitle.isVisible = visible
        headerSubtitle.isVisible = visible
        hintGradientTop.isVisible = visible
        actionButton.isVisible = visible
    }

    /**
     * The gesture detector sees every event first, and its result gates taps and long-press ends.
     */
    private fun processGestureTouch(
        holder: StoryAdViewHolder,
        gestureDetector: GestureDetector,
        ev: MotionEvent,
        action: (StorytellerGamAdAction) -> Unit,
        onTap: () -> Unit,
    ) {

        val handled = gestureDetector.onTouchEvent(ev)
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Marks the press start for the duration check on ACTION_UP.
                pressStartTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_MOVE -> {
                // A move the detector handled ends any long press and shows the header again.
                if (handled) {
                    this.longPressActive = false
                    action.invoke(StorytellerGamAdAction.LongPress(false))
                    holder.setHeaderAndActionVisibility(visible = true)
                }
            }

            MotionEvent.ACTION_UP -> {
                // With a down at 1000 ms and an up at 1300 ms, the duration is 300, which counts
                // as a tap if the detector did not handle the up.
                val pressDuration = System.currentTimeMillis() - this.pressStartTime
                if (this.longPressActive) {
                    this.longPressActive = false
                    action.invoke(StorytellerGamAdAction.LongPress(false))
                    holder.setHeaderAndActionVisibility(visible = true)
                } else if (pressDuration < 500 && !handled) {
                    // Quick tap
                    onTap.invoke()
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture always reports the long press as ended and restores the
                // header.
                this.longPressActive = false
                action.invoke(StorytellerGamAdAction.LongPress(false))
                holder.setHeaderAndActionVisibility(visible = true)
            }
        }
    }

    private fun bindOverlayTouches(
        holder: StoryAdViewHolder,
        action: (MotionEvent) -> Boolean
    ) {
        // Both overlays share one handler, and setOnTouchListener replaces any listener set
        // earlier, including the consuming ones from the hidden state.
        listOf<View>(holder.overlay, holder.touchAreaOverlay).forEach { view ->
            view.setOnTouchListener { v, event -> handleTouch(action, v, event) }
        }
    }

    private fun bindSideOverlayTouches(
        holder: StoryAdViewHolder,
        action: (MotionEvent) -> Boolean
    ) {
        // The left and right edges share one handler, and it replaces any earlier listener.
        listOf(holder.leftEdge, holder.rightEdge).forEach { view ->
            view.setOnTouchListener { _, event -> action(event) }
        }
    }

    // Whether the ad is a 9:16 video whose media fills nearly the whole video content area.
    private fun StoryAdViewHolder.isPortraitVideoFilledAd(mediaContent: MediaContent?): Boolean {
        if (mediaContent == null) return false
        // The ratio must be within 0.01 of 9/16.
        if (abs(mediaContent.aspectRatio - (9f / 16f)) >= 0.01f) return false

        val mediaParent = mediaView.parent as? View ?: return false
        // Before layout the card sizes are 0, so the result is false until layout has run.
        val cardContent = root.findViewById<View>(R.id.storyteller_videoContent) ?: return false
        val cardHeight = cardContent.height
        if (cardHeight <= 0) return false
        val cardWidth = cardContent.width
        if (cardWidth <= 0) return false

        // Falls back to the layout-param size when the measured size is 0. MATCH_PARENT and
        // WRAP_CONTENT are negative, so they fail the check.
        val mediaHeight = mediaParent.height.takeIf { it > 0 }
            ?: mediaParent.layoutParams?.height?.takeIf { it > 0 }
            ?: return false

        val mediaWidth = mediaParent.width.takeIf { it > 0 }
            ?: mediaParent.layoutParams?.width?.takeIf { it > 0 }
            ?: return false

        // A 1080x1920 card with media of 1040x1800 gives 0.9375 for height and about 0.963 for
        // width, so the result is true.
        return (mediaHeight.toFloat() / cardHeight.toFloat()) >= 0.9f &&
                (mediaWidth.toFloat() / cardWidth.toFloat()) >= 0.95f
    }

}

/** The name the rest of the program gives the controller. */
typealias NativeAdLayoutController = AdController
