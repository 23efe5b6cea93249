/*
 * Builds a Google native ad view for a story page and wraps it as a StorytellerAd, which it hands
 * to onAdCreated. bind inflates the layout, fills and themes the text, icon and call-to-action
 * views, and registers them with the NativeAdView. It creates one shared flow per ad that carries
 * taps, swipes and GAM actions. Layout listeners and posted runnables re-run media aspect
 * adjustment, media-control resolution and the presenter's rebind callback whenever the media or
 * ad view size changes. Ref holders and captured locals carry the state shared by these callbacks,
 * and releaseAd undoes the registrations when the host releases the ad.
 */
package com.torsano.modules.ads.media

import android.text.TextWatcher
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.view.doOnNextLayout
import androidx.core.view.updateLayoutParams
import androidx.viewbinding.ViewBindings
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.StorytellerGoogleAdSource
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.domain.entities.theme.builders.TextCaseTheme
import com.torsano.modules.ads.R
import com.torsano.modules.ads.databinding.AdViewHolder
import com.torsano.modules.ads.features.nativeads.CustomOverlay
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.modules.ads.mappers.toPaidEvent
import java.util.Stack
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Holds the inputs for binding one NativeAd. Each bind call creates a fresh view, event flow,
 * listener set and instance id, and onAdCreated receives the result only at the very end of bind.
 */
internal class NativeAdBinder(
    private val adContext: AdContext,
    private val nativeAd: NativeAd,
    private val presenter: NativeAdLayoutController,
    private val adSource: String,
    private val placement: String,
    private val responseInfo: ResponseInfo?,
    private val onAdCreated: (StorytellerAd) -> Unit
) {
    /**
     * onAdCreated runs last, after the video duration has been awaited and the wrapper has been
     * built, so the consumer never receives a partially bound ad.
     */
    suspend fun bind() {
        val inflater = LayoutInflater.from(adContext.context)
        // Passing a throwaway FrameLayout as the parent, with attachToRoot false, gives the root
        // layout params of that parent type without attaching it. The cast throws
        // ClassCastException if the layout root is not a NativeAdView.
        val nativeView = inflater.inflate(
            R.layout.story_native_ad,
            FrameLayout(adContext.context),
            false
        ) as NativeAdView
        // Each lookup throws NullPointerException naming the resource if the view is absent, so a
        // layout missing any of these ids makes bind fail right away.
        val headerOverlay = nativeView.findChildViewById<View>(R.id.header_overlay)
        val mediaView = nativeView.findChildViewById<MediaView>(R.id.media_view)
        val overlay = nativeView.findChildViewById<CustomOverlay>(R.id.overlay)
        val callToAction = nativeView.findChildViewById<AppCompatButton>(R.id.storyteller_adFragment_action_button)
        val callToActionPlaceholder =
            nativeView.findChildViewById<AppCompatButton>(R.id.storyteller_adFragment_action_button_placeholder)
        val callToActionContainer =
            nativeView.findChildViewById<FrameLayout>(R.id.storyteller_adFragment_action_container)
        val adChoicesContainer =
            nativeView.findChildViewById<FrameLayout>(R.id.storyteller_adFragment_adChoicesContainer)
        val headerAdBadge =
            nativeView.findChildViewById<AppCompatTextView>(R.id.storyteller_adFragment_header_adBadge)
        nativeView.findChildViewById<View>(R.id.storyteller_adFragment_header_close_placeholder)
        val icon = nativeView.findChildViewById<ImageFilterView>(R.id.storyteller_adFragment_header_image)
        val headerImageEndPadding =
            nativeView.findChildViewById<View>(R.id.storyteller_adFragment_header_image_endPadding)
        val headerLeftEdge =
            nativeView.findChildViewById<CustomOverlay>(R.id.storyteller_adFragment_header_left_edge)
        val headerMutePlaceholder =
            nativeView.findChildViewById<View>(R.id.storyteller_adFragment_header_mute_placeholder)
        nativeView.findChildViewById<View>(R.id.storyteller_adFragment_header_startPadding)
        val body = nativeView.findChildViewById<AppCompatTextView>(R.id.storyteller_adFragment_header_subtitle)
        val headerTitle = nativeView.findChildViewById<AppCompatTextView>(R.id.storyteller_adFragment_header_title)
        val leftEdge = nativeView.findChildViewById<CustomOverlay>(R.id.storyteller_adFragment_left_edge)
        val hintGradientTop =
            nativeView.findChildViewById<AppCompatImageView>(R.id.storyteller_storyFragment_hintGradient_top)
        // root and adView are the same NativeAdView instance, so handing out root and registering
        // assets on adView act on one view.
        val holder = AdViewHolder(
            root = nativeView,
            adView = nativeView,
            headerOverlay = headerOverlay,
            mediaView = mediaView,
            overlay = overlay,
            callToAction = callToAction,
            callToActionPlaceholder = callToActionPlaceholder,
            callToActionContainer = callToActionContainer,
            adChoicesContainer = adChoicesContainer,
            headerAdBadge = headerAdBadge,
            icon = icon,
            headerImageEndPadding = headerImageEndPadding,
            headerLeftEdge = headerLeftEdge,
            headerMutePlaceholder = headerMutePlaceholder,
            body = body,
            headerTitle = headerTitle,
            leftEdge = leftEdge,
            hintGradientTop = hintGradientTop,
        )

        holder.headerTitle.text = nativeAd.headline
        holder.body.text = nativeAd.body

        // All header text uses the theme's primary white and theme font, whatever the ad content
        // is.
        val color = adContext.uiTheme.colors.white.primary
        val theme = adContext.uiTheme

        listOf(holder.headerTitle, holder.body).forEach {
            it.setTextColor(color)
            it.applyFont(theme.font)
        }

        val logger = DelegatingLogger
        // The icon and its spacer are made visible only when a drawable exists; otherwise they
        // keep the visibility the layout gives them.
        if (nativeAd.icon?.drawable != null) {
            holder.icon.visibility = View.VISIBLE
            holder.headerImageEndPadding.visibility = View.VISIBLE
        } else {
            logger.info("Native ad icon is null")
        }
        logger.warn("Native ad hasVideo content: ${nativeAd.mediaContent?.hasVideoContent()}")
        // Passing null clears the image when the ad has no icon.
        holder.icon.setImageDrawable(nativeAd.icon?.drawable)
        // Hiding the container hides both the real button and its placeholder; their text is still
        // set below, possibly to null, which TextView shows as empty.
        if (nativeAd.callToAction.isNullOrEmpty()) {
            holder.callToActionContainer.visibility = View.GONE
            logger.info("Native ad call to action is null or empty")
        }
        holder.callToAction.text = nativeAd.callToAction
        holder.callToActionPlaceholder.text = nativeAd.callToAction
        listOf(holder.callToAction, holder.callToActionPlaceholder).forEach {
            it.setTextColor(adContext.uiTheme.buttons.textColor)
            it.applyFont(adContext.uiTheme.font)
            it.setBackgroundColor(adContext.uiTheme.buttons.backgroundColor)
            // The theme gives the corner radius in dp, and applyDimension converts it to pixels
            // using the display density, e.g. 8 dp at density 2.0 gives 16 px.
            it.setRoundedCorners(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    adContext.uiTheme.buttons.cornerRadius.toFloat(),
                    adContext.context.resources.displayMetrics
                )
            )
            val caseMode = adContext.uiTheme.buttons.textCase
            // Case is applied to the text already set on the button, e.g. "Install now" becomes
            // "INSTALL NOW" under UPPERCASE; any other case mode leaves it unchanged.
            it.text = it.text.toString().let { text ->
                when (caseMode) {
                    TextCaseTheme.UPPERCASE -> text.uppercase()
                    TextCaseTheme.LOWERCASE -> text.lowercase()
                    else -> text
                }
            }
        }
        // The response id serves both as the impression id and as the key in presenter.viewStates;
        // without response info nothing is registered under it.
        val impressionId: String? = nativeAd.responseInfo?.responseId

        // One event bus per ad, registered under its response id.
        val viewStates = MutableSharedFlow<StorytellerGamAdAction>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        // With replay 0 and one extra slot that drops the oldest value, emit never suspends. A
        // collector that falls behind sees only the newest event, and a late subscriber sees none
        // of the earlier ones. Registering the flow lets the presenter reach it by impression id.
        if (impressionId != null) presenter.viewStates[impressionId] = viewStates

        // These local functions are passed as function references below. Each one launches a
        // coroutine in presenter.scope instead of doing the work inside the touch callback.
        fun launchTapHandler() {
            presenter.scope.launch {
                presenter.handleSingleTap(holder, viewStates)
            }
        }

        // Emits the action onto this ad's event flow. It is handed to handlePreviousTouch for tap
        // events.
        fun launchGamAction(action: StorytellerGamAdAction) {
            presenter.scope.launch {
                viewStates.emit(action)
            }
        }

        // Emits onto the same flow. It is handed to handleGestureTouch for swipe events.
        fun launchGamClickAction(action: StorytellerGamAdAction) {
            presenter.scope.launch {
                viewStates.emit(action)
            }
        }

        // Returns true only for SwipeUp, after scheduling a SwipeEvent.SwipeUp emission; every
        // other action returns false.
        fun dispatchAdAction(action: AdViewAction): Boolean =
            when (action) {
                AdViewAction.UP -> {
                    presenter.scope.launch { SwipeUpEmitter(viewStates).run() }
                    true
                }
                else -> false
            }

        // The detector sends single taps to launchTapHandler and swipe results to
        // dispatchAdAction. It is not attached to a view here but passed to the presenter's touch
        // handlers below.
        val gestureDetector = GestureDetector(
            adContext.context,
            SwipeGestureDetector(::launchTapHandler, ::dispatchAdAction)
        )

        // A random id for each bind, shared by the wrapper and the StorytellerAd so that both
        // refer to the same instance.
        val adInstanceId = UUID.randomUUID().toString()

        // The match ignores case. isAdMob controls whether size changes re-request a media layout
        // in relayoutAdView, and it is also passed to adjustMediaAspect.
        val isAdMob = adSource.equals(
            StorytellerGoogleAdSource.ADMOB.analyticsValue,
            ignoreCase = true
        )

        // Null when there is no media content or no controller. In that case no lifecycle
        // callbacks are set and usesCustomControls is false.
        val videoController = nativeAd.mediaContent?.videoController

        val usesCustomControls = videoController?.isCustomControlsEnabled ?: false
        // Ref holders let the lambdas and listeners below read and update one shared value after
        // bind returns; the state starts as null.
        val mediaControlsState = Ref.ObjectRef<StoryMediaControlPassThroughState?>()

        // The asset views are registered before setNativeAd so the NativeAdView knows which views
        // show the headline, body, action, icon and media when the ad is attached.
        holder.adView.headlineView = holder.headerTitle
        holder.adView.bodyView = holder.body
        holder.adView.callToActionView = holder.callToAction
        holder.adView.iconView = holder.icon

        holder.adView.mediaView = holder.mediaView

        // FIT_CENTER keeps the whole image visible inside the media view, letterboxing it when the
        // aspect ratios differ.
        holder.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        holder.mediaView.setMediaContent(nativeAd.mediaContent)

        // Filled in later with the callback returned by bindNativeAd; applyMediaContent skips it
        // while it is still null.
        val rebindMediaContent = Ref.ObjectRef<(() -> Unit)?>()
        if (videoController != null) {
            videoController.videoLifecycleCallbacks = VideoCallbacks(
                usesCustomControls,
                presenter,
                videoController,
                viewStates,
                holder,
                nativeAd,
                isAdMob,
                rebindMediaContent,
                mediaControlsState
            )
        }
        // Called after every asset view is registered, so all of them are bound to this ad.
        holder.adView.setNativeAd(nativeAd)
        // Resolve the controls state on the next frame, once the ad is bound.
        holder.adView.post {
            resolveMediaControlState(presenter, usesCustomControls, holder, mediaControlsState)
        }

        // bindNativeAd gets a supplier rather than a value, so it reads whatever
        // mediaControlsState holds when it is called, including results from later probes.
        rebindMediaContent.element = presenter.bindNativeAd(holder, nativeAd.mediaContent, adSource) { mediaControlsState.element }

        // Both touch handlers always return true, so every event passed to them counts as
        // consumed.
        val handleTapEvent: (MotionEvent) -> Boolean = { event ->
            presenter.handlePreviousTouch(holder, gestureDetector, event, ::launchGamAction)
            true
        }
        val handleSwipeEvent: (MotionEvent) -> Boolean = { event ->
            presenter.handleGestureTouch(holder, gestureDetector, event, ::launchGamClickAction)
            true
        }

        // bind waits here. The views, the event flow, the video callbacks and the posted control
        // resolution set up above are already live during the wait.
        val videoDuration = presenter.awaitVideoDuration(nativeAd)

        // Keep the header title indented past the ad badge; the flag is set while the title is being rebound.
        val handled = Ref.BooleanRef()
        // The watcher shares the flag with bindHeaderTitle and is removed again in releaseAd.
        val textWatcher = AdTextWatcher(handled, holder, nativeAd)
        holder.headerTitle.addTextChangedListener(textWatcher)

        // A view counts as measured only if it has been laid out and has no pending layout
        // request. Otherwise the indent is applied after the badge's next layout through a
        // one-shot listener.
        if (holder.headerAdBadge.isLaidOut && !holder.headerAdBadge.isLayoutRequested) {
            bindHeaderTitle(handled, holder, nativeAd)
        } else {
            holder.headerAdBadge.addOnLayoutChangeListener(OneShotLayoutListener(handled, holder, nativeAd))
        }

        // Do the initial pass, deferring it until the ad view is laid out so we measure final dimensions.
        if (holder.adView.isLaidOut && !holder.adView.isLayoutRequested) {
            bindHeaderTitle(handled, holder, nativeAd)
            // The aspect adjustment runs synchronously, while applyMediaContent is posted so it
            // runs after the current layout work.
            AdViewUtils.adjustMediaAspect(holder.mediaView, nativeAd.mediaContent, isAdMob)
            holder.adView.post {
                applyMediaContent(
                    shouldExpandMediaView = false,
                    holder = holder,
                    nativeAd = nativeAd,
                    rebindMediaContent = rebindMediaContent,
                    isAdMob = isAdMob,
                    presenter = presenter,
                    usesCustomControls = usesCustomControls,
                    mediaControlsState = mediaControlsState
                )
            }
        } else {
            // doOnNextLayout runs its block once, after the next layout pass, and then removes
            // itself.
            holder.adView.doOnNextLayout {
                bindHeaderTitle(handled, holder, nativeAd)
                AdViewUtils.adjustMediaAspect(holder.mediaView, nativeAd.mediaContent, isAdMob)
                holder.adView.post {
                    applyMediaContent(
                        shouldExpandMediaView = false,
                        holder = holder,
                        nativeAd = nativeAd,
                        rebindMediaContent = rebindMediaContent,
                        isAdMob = isAdMob,
                        presenter = presenter,
                        usesCustomControls = usesCustomControls,
                        mediaControlsState = mediaControlsState
                    )
                }
            }
        }

        // Aspect-ratio adjustment depends on both the media content and view dimensions;
        // re-run it whenever the view layout changes.
        var lastMediaWidth = 0
        var lastMediaHeight = 0

        // A size of zero means none has been seen yet. Comparing a later nonzero size with these
        // values decides whether a change is the first layout or a resize.
        var adWidth = 0
        var adHeight = 0
        // The last ad view size for which the fallback relayout ran, so the same size never
        // triggers it twice in a row.
        var fallbackAdViewWidth = 0
        var fallbackAdViewHeight = 0

        val mediaViewLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val newWidth = holder.mediaView.width
            val newHeight = holder.mediaView.height
            // Zero sizes and unchanged sizes are ignored. Example: 1080x1920 after 0x0 gives
            // wasLaidOut false; a later 1080x1600 gives true, which for AdMob also requests a
            // media layout in relayoutAdView.
            if (newWidth > 0 && newHeight > 0 && (newWidth != lastMediaWidth || newHeight != lastMediaHeight)) {
                val wasLaidOut = lastMediaWidth > 0 && lastMediaHeight > 0
                lastMediaWidth = newWidth
                lastMediaHeight = newHeight
                AdViewUtils.adjustMediaAspect(holder.mediaView, nativeAd.mediaContent, isAdMob)
                // This path passes MEDIA_VIEW_SIZE_CHANGE, so it never stretches the media view to
                // MATCH_PARENT.
                relayoutAdView(
                    holder,
                    nativeAd,
                    rebindMediaContent,
                    presenter,
                    isAdMob,
                    usesCustomControls,
                    mediaControlsState,
                    wasLaidOut,
                    RelayoutSource.MEDIA_VIEW_SIZE_CHANGE
                )
            }
        }

        val adViewLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val newWidth = holder.adView.width
            val newHeight = holder.adView.height
            // The first nonzero size only records adWidth and adHeight and then returns, because
            // wasLaidOut is false at that point.
            if (newWidth > 0 && newHeight > 0 && (newWidth != adWidth || newHeight != adHeight)) {
                val wasLaidOut = adWidth > 0 && adHeight > 0
                adWidth = newWidth
                adHeight = newHeight

                // Apply the fallback only after the first layout and once per distinct ad view size.
                val shouldApplyFallback = wasLaidOut &&
                        !(newWidth == fallbackAdViewWidth && newHeight == fallbackAdViewHeight)
                // Example: the first layout at 1080x1920 returns here. A later 1080x1600 finds the
                // fallback size still 0x0, so the fallback runs and records 1080x1600.
                if (!shouldApplyFallback) {
                    return@OnLayoutChangeListener
                }
                fallbackAdViewWidth = newWidth
                fallbackAdViewHeight = newHeight
                // hasLastMedia is always true here, so this relayout always expands the media
                // view, and a CardView parent, to MATCH_PARENT height.
                relayoutAdView(
                    holder,
                    nativeAd,
                    rebindMediaContent,
                    presenter,
                    isAdMob,
                    usesCustomControls,
                    mediaControlsState,
                    true,
                    RelayoutSource.AD_VIEW_FALLBACK_SIZE_CHANGE
                )
            }
        }

        // Both listeners are kept in locals so that releaseAd can remove these exact instances.
        holder.mediaView.addOnLayoutChangeListener(mediaViewLayoutListener)
        holder.adView.addOnLayoutChangeListener(adViewLayoutListener)

        val adResponseInfo = AdResponseMapper.toAdResponseInfo(placement, responseInfo, adSource)

        // The wrapper exposes the flow as read-only. handleAdAction passes each host action to the
        // presenter together with both touch handlers and the video controller, which may be null.
        // isVideo is false when there is no media content.
        val ad = StorytellerStandardAd.NativeStandardAd(
            instanceId = adInstanceId,
            adView = holder.root,
            viewStates = viewStates.asSharedFlow(),
            handleAdAction = { action ->
                presenter.handlePlayerAction(holder, action, videoController, handleSwipeEvent, handleTapEvent)
            },
            isVideo = nativeAd.mediaContent?.hasVideoContent() == true,
            releaseAd = {
                releaseAd(
                    videoController,
                    presenter,
                    holder,
                    mediaControlsState,
                    mediaViewLayoutListener,
                    adViewLayoutListener,
                    textWatcher,
                    impressionId,
                    viewStates,
                    nativeAd
                )
            },
            pageId = adContext.pageId,
            storyId = adContext.storyId,
            enableNativeControls = usesCustomControls
        )

        // Revenue events are forwarded only if the wrapper's onPaidEvent callback is set at the
        // moment an event arrives.
        nativeAd.setOnPaidEventListener { adValue ->
            reportPaidEvent(ad, placement, adValue)
        }

        val title = nativeAd.headline

        // The title is passed on with four tabs and two spaces in front of it; callToAction and
        // impressionId may be null.
        onAdCreated(
            StorytellerAd.createNativeAd(
                adInstanceId,
                "\t\t\t\t  $title",
                nativeAd.callToAction,
                impressionId,
                videoDuration,
                ad,
                adResponseInfo,
            )
        )
    }

    // Helpers shared by the bind path and its listeners.
    companion object {
        /**
         * Throws NullPointerException with the resource name instead of returning null, so callers
         * always get a non-null view.
         */
        fun <T : View> View.findChildViewById(id: Int): T {
            return ViewBindings.findChildViewById<T>(this, id) ?: run {
                val message = "Missing required view with ID: ${resources.getResourceName(id)}"
                throw NullPointerException(message)
            }
        }

        /**
         * First clears any pending hit-test probe, so the shared hitTester keeps at most one
         * scheduled probe. With custom controls the state is set to null. Otherwise the media view
         * tree is searched for a WebView, and the first one found is probed; if none is found, the
         * state is set to null. It runs from bind's post and from every applyMediaContent.
         */
        fun resolveMediaControlState(
            presenter: NativeAdLayoutController,
            usesCustomControls: Boolean,
            holder: AdViewHolder,
            mediaControlsState: Ref.ObjectRef<StoryMediaControlPassThroughState?>
        ) {
            val hitTester = presenter.hitTester
            val anchorView = holder.mediaView
            val onStateResolved: (StoryMediaControlPassThroughState?) -> Unit =
                { state -> mediaControlsState.element = state }

            // Drop any probe still scheduled from an earlier resolution.
            val pendingRunnable = hitTester.pendingRunnable
            val pendingView = hitTester.pendingView
            if (pendingRunnable != null && pendingView != null) {
                pendingView.removeCallbacks(pendingRunnable)
            }
            hitTester.pendingRunnable = null
            hitTester.pendingView = null

            if (usesCustomControls) {
                onStateResolved(null)
                return
            }

            // Depth-first search for up to three WebViews inside the media view.
            val webViews = ArrayList<WebView>()
            val stack = Stack<View>()
            stack.push(anchorView)
            // The search stops after three matches, and only the first match is probed. Children
            // are pushed in index order, so the last child is popped first.
            while (!stack.isEmpty() && webViews.size < 3) {
                val view = stack.pop()
                if (view is WebView) {
                    webViews.add(view)
                }
                if (view is ViewGroup) {
                    for (index in 0 until view.childCount) {
                        stack.push(view.getChildAt(index))
                    }
                }
            }
            val webView = webViews.firstOrNull()
            if (webView == null) {
                onStateResolved(null)
            } else {
                // The probe's result, whenever it arrives, is written straight into
                // mediaControlsState.
                hitTester.probe(webView, 0, onStateResolved)
            }
        }

        /**
         * The flag is true only while applyLeadingIndent runs, which tells text changes made here
         * apart from other edits. The headline is used only when the view's text is null.
         */
        fun bindHeaderTitle(
            handled: Ref.BooleanRef,
            holder: AdViewHolder,
            nativeAd: NativeAd?
        ) {
            handled.element = true
            val title = holder.headerTitle
            val headerText = holder.headerTitle.text?.toString() ?: nativeAd?.headline
            val badge = holder.headerAdBadge
            title.applyLeadingIndent(headerText, badge)
            handled.element = false
        }

        /**
         * Shared cleanup when the ad is released: cancels the jobs kept for the ad, drops any pending
         * probe, removes the listeners and the event bus, then destroys the ad.
         */
        inline fun releaseAd(
            videoController: VideoController?,
            presenter: NativeAdLayoutController,
            holder: AdViewHolder,
            mediaControlsState: Ref.ObjectRef<StoryMediaControlPassThroughState?>,
            mediaViewLayoutListener: View.OnLayoutChangeListener,
            adViewLayoutListener: View.OnLayoutChangeListener,
            textWatcher: TextWatcher,
            impressionId: String?,
            viewStates: MutableSharedFlow<StorytellerGamAdAction>,
            ad: NativeAd
        ) {
            // remove returns null when no job was stored, so the cancel is skipped in that case.
            videoController?.let { controller ->
                presenter.videoJobs.remove(controller)?.cancel()
            }
            presenter.adViewJobs.remove(holder.root)?.cancel()
            val hitTester = presenter.hitTester
            val pendingRunnable = hitTester.pendingRunnable
            val pendingView = hitTester.pendingView
            if (pendingRunnable != null && pendingView != null) {
                pendingView.removeCallbacks(pendingRunnable)
            }
            hitTester.pendingRunnable = null
            hitTester.pendingView = null
            // Kill the pass-through so stale controls don't attach to reused views.
            mediaControlsState.element = null
            holder.mediaView.removeOnLayoutChangeListener(mediaViewLayoutListener)
            holder.adView.removeOnLayoutChangeListener(adViewLayoutListener)
            holder.headerTitle.removeTextChangedListener(textWatcher)
            // The two-argument remove deletes the entry only if it still maps to this flow, so
            // another ad registered under the same response id is left in place.
            impressionId?.let { presenter.viewStates.remove(it, viewStates) }
            // destroy runs last, after every listener, job and probe that could still touch the ad
            // has been detached.
            ad.destroy()
        }

        /**
         * Converts the AdValue together with the placement and invokes the callback; does nothing
         * when onPaidEvent is null.
         */
        inline fun reportPaidEvent(ad: StorytellerStandardAd.NativeStandardAd, placement: String, adValue: AdValue) {
            val callback = ad.onPaidEvent
            callback?.invoke(adValue.toPaidEvent(placement))
        }

        inline fun adjustMediaAspect(holder: AdViewHolder, nativeAd: NativeAd?, isAdMob: Boolean) {
            AdViewUtils.adjustMediaAspect(holder.mediaView, nativeAd?.mediaContent, isAdMob)
        }

        /**
         * The steps run in order: adjust the aspect, re-set the content only when the view was
         * expanded, resolve the control state again for the new layout, and then run the
         * presenter's rebind callback if bindNativeAd has already returned one.
         */
        fun applyMediaContent(
            shouldExpandMediaView: Boolean,
            holder: AdViewHolder,
            nativeAd: NativeAd,
            rebindMediaContent: Ref.ObjectRef<(() -> Unit)?>,
            isAdMob: Boolean,
            presenter: NativeAdLayoutController,
            usesCustomControls: Boolean,
            mediaControlsState: Ref.ObjectRef<StoryMediaControlPassThroughState?>
        ) {
            adjustMediaAspect(holder, nativeAd, isAdMob)
            if (shouldExpandMediaView) {
                holder.mediaView.setMediaContent(nativeAd.mediaContent)
            }
            resolveMediaControlState(presenter, usesCustomControls, holder, mediaControlsState)
            rebindMediaContent.element?.invoke()
        }

        inline fun relayoutAdView(
            holder: AdViewHolder,
            nativeAd: NativeAd,
            rebindMediaContent: Ref.ObjectRef<(() -> Unit)?>,
            presenter: NativeAdLayoutController,
            isAdMob: Boolean,
            usesCustomControls: Boolean,
            mediaControlsState: Ref.ObjectRef<StoryMediaControlPassThroughState?>,
            hasLastMedia: Boolean,
            source: RelayoutSource
        ) {
            // For AdMob, any size change after the first layout forces a new layout pass on the
            // media view.
            if (hasLastMedia && isAdMob) {
                holder.mediaView.requestLayout()
            }
            // Only a fallback resize of an already laid-out ad view stretches the media view to its parent.
            val shouldExpandMediaView = hasLastMedia && source == RelayoutSource.AD_VIEW_FALLBACK_SIZE_CHANGE
            if (shouldExpandMediaView) {
                // Only the media view's height changes, along with its parent's height when that
                // parent is a CardView; any other parent type is left alone.
                holder.mediaView.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                (holder.mediaView.parent as? CardView)?.updateLayoutParams<FrameLayout.LayoutParams> {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
            // Defer content reconciliation to post-layout so we read finalized view metrics.
            holder.adView.post {
                applyMediaContent(
                    shouldExpandMediaView,
                    holder,
                    nativeAd,
                    rebindMediaContent,
                    isAdMob,
                    presenter,
                    usesCustomControls,
                    mediaControlsState
                )
            }
        }
    }
}
