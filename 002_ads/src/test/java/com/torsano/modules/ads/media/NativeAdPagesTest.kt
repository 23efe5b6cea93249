/*
 * Tests the native ad pages that the GAM and AdMob modules build, driving each page as the host
 * player would and checking views, video state and emitted events. Each test gets an ad through
 * nativeAd, which requests it from a module, waits on the main looper for a callback and lays out
 * the ad view. Player actions reach the page through handleAdAction, and touches reach it through
 * AdPage helpers. The page's replies are read back from its views, from the video controller of
 * the NativeAd last served by StandInAdService, and from the viewStates flow gathered by events.
 */
package com.torsano.modules.ads.media

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.StandInAdService
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.ads.ports.StorytellerModule
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd.NativeStandardAd
import com.torsano.domain.entities.theme.builders.TextCaseTheme
import com.torsano.domain.entities.theme.builders.UiTheme
import com.torsano.example.AdPage
import com.torsano.example.runMainLooperUntil
import com.torsano.modules.ads.R
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.StorytellerGamModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class NativeAdPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stories = StorytellerAdRequestInfo.StoriesAdRequestInfo(storyId = "story-1")
    private val clips = StorytellerAdRequestInfo.ClipsAdRequestInfo(collection = "highlights")
    private val theme = UiTheme.Theme(
        colors = UiTheme.Colors(UiTheme.Shades(Color.YELLOW)),
        buttons = UiTheme.Buttons(textColor = Color.BLACK, backgroundColor = Color.GREEN, textCase = TextCaseTheme.UPPERCASE),
    )

    /**
     * The nanoTime suffix gives each call a different instance key, and the adUnit lambda returns
     * the unit passed in, so it picks which test ad is served.
     */
    private fun gam(unit: String) = StorytellerGamModule.getInstance(app, "pages-${System.nanoTime()}", false).apply { init(adUnit = { unit }) }
    /**
     * Same as gam, but it sets the AdMob native ad unit instead.
     */
    private fun adMob(unit: String) = StorytellerAdMobModule.getInstance(app, "pages-${System.nanoTime()}", false).apply { init(nativeAdUnit = { unit }) }

    /**
     * The success callback stores the ad and sends each paid event into paid. The error callback
     * also stores its value, so the wait always ends, but the cast to StorytellerAd then fails.
     * The ad must be of type NATIVE and is laid out before it is returned, so the visibility
     * checks in the tests are meaningful.
     */
    private fun nativeAd(module: StorytellerModule, info: StorytellerAdRequestInfo, muted: Boolean = false, paid: MutableList<Any> = mutableListOf()): NativeStandardAd {
        var outcome: Any? = null
        val context = AdContext(app).apply { uiTheme = theme; isMuted = muted }
        module.getAd(context, AdSlot("slot"), info, { ad -> outcome = ad; ad.standardAd!!.onPaidEvent = { paid += it } }, {}, { outcome = it })
        assertTrue(runMainLooperUntil { outcome != null })
        return ((outcome as StorytellerAd).also { assertEquals(StorytellerAd.Type.NATIVE, it.type) }.standardAd as NativeStandardAd)
            .also { AdPage.layOut(it.adView) }
    }

    /**
     * Fails at once with a NullPointerException when the page has no view with that id, rather
     * than letting a later assertion fail on null.
     */
    private fun <T : View> NativeStandardAd.find(id: Int): T = adView.findViewById(id)!!

    /**
     * Dispatchers.Unconfined runs the launch at once on the calling thread, so the collector is
     * already subscribed when this returns. Emissions after the call are appended as they happen,
     * without waiting on the main looper.
     */
    private fun NativeStandardAd.events(): MutableList<Any> = mutableListOf<Any>().also { events ->
        CoroutineScope(Dispatchers.Unconfined).launch { viewStates.collect { events += it } }
    }

    /**
     * Both modules must give the same themed header and call to action. The title's colour comes
     * from the theme's Shades, and the CTA text is upper-cased by TextCaseTheme.UPPERCASE. Only
     * the AdChoices gravity differs: bottom-start for GAM and top-end for AdMob.
     */
    @Test fun storyPageShowsTheAdsAssetsThemedFromGamAndAdMob() {
        for ((ad, choicesGravity) in listOf(nativeAd(gam("/1/stories/native"), stories) to (Gravity.BOTTOM or Gravity.START), nativeAd(adMob("ca/native"), stories) to (Gravity.TOP or Gravity.END))) {
            val title = ad.find<TextView>(R.id.storyteller_adFragment_header_title)
            assertTrue(title.text.startsWith("Image ad from"))
            assertEquals(Color.YELLOW, title.currentTextColor)
            // The title must carry a LeadingMarginSpan that starts at its first character.
            assertTrue((title.text as Spanned).getSpans(0, 1, LeadingMarginSpan::class.java).isNotEmpty())
            assertTrue(ad.find<TextView>(R.id.storyteller_adFragment_header_subtitle).text.startsWith("A native ad"))
            assertTrue(ad.find<ImageView>(R.id.storyteller_adFragment_header_image).isShown)
            val cta = ad.find<TextView>(R.id.storyteller_adFragment_action_button)
            assertEquals("LEARN MORE", cta.text.toString())
            assertEquals(Color.GREEN, (cta.background as ColorDrawable).color)
            assertTrue(cta.isShown)
            assertTrue(ad.find<MediaView>(R.id.media_view).mediaContent != null)
            assertEquals(choicesGravity, (ad.find<View>(R.id.storyteller_adFragment_adChoicesContainer).layoutParams as FrameLayout.LayoutParams).gravity)
        }
        // This unit serves an ad without a call to action. After Play the whole action container
        // must be hidden, not just the button.
        val noCta = nativeAd(gam("/1/stories/native-nocta"), stories)
        noCta.handleAdAction(StorytellerPlayerAction.Play)
        assertFalse(noCta.find<View>(R.id.storyteller_adFragment_action_container).isShown)
    }

    /**
     * Runs once per module on a clip page, with the host already muted. All three mute images must
     * show the sound-off drawable before playback starts. Play must reach PLAYING within 2 seconds
     * while staying muted, and exactly one paid event must arrive. Unlike the story page, the clip
     * page leaves the CTA text in its own case.
     */
    @Test fun clipPageShowsMediaAndCallToActionFollowsTheHostsMuteStateAndDestroyedAndReportsOnePaidEvent() {
        for (module in listOf(gam("/1/clips/native-video"), adMob("ca/native-video"))) {
            val paid = mutableListOf<Any>()
            val ad = nativeAd(module, clips, muted = true, paid = paid)
            val video = (StandInAdService.lastServed as NativeAd).mediaContent.videoController
            assertTrue(ad.isVideo)
            assertTrue(ad.find<MediaView>(R.id.media_view).mediaContent!!.hasVideoContent())
            assertEquals("Learn more", ad.find<TextView>(R.id.storyteller_adFragment_action_button).text.toString())
            listOf(R.id.storyteller_adFragment_muteBtn, R.id.storyteller_adFragment_muteBtn_action, R.id.storyteller_adFragment_muteBtn_action_placeholder)
                .forEach { assertEquals(com.torsano.R.drawable.storyteller_ic_player_sound_off, shadowOf(ad.find<ImageView>(it).drawable).createdFromResId) }
            ad.handleAdAction(StorytellerPlayerAction.Play)
            assertTrue(runMainLooperUntil(2_000) { video.playbackState == VideoController.PLAYBACK_STATE_PLAYING })
            assertTrue(video.isMuted)
            assertEquals(1, paid.size)
            // Pause, Play and then Destroyed in a row. After destruction the video must end up
            // paused with its lifecycle callbacks cleared, even though the last request was Play.
            ad.handleAdAction(StorytellerPlayerAction.Pause())
            ad.handleAdAction(StorytellerPlayerAction.Play)
            ad.handleAdAction(StorytellerPlayerAction.Destroyed)
            // The condition is never true, so this just runs the main looper for the whole timeout
            // and lets delayed work finish.
            runMainLooperUntil(800) { false }
            assertEquals(VideoController.PLAYBACK_STATE_PAUSED, video.playbackState)
            assertNull(video.videoLifecycleCallbacks)
        }
    }

    /**
     * Tapping the overlay emits NextPage, and tapping the left edge emits PreviousPage. A long
     * press emits LongPress(true) and hides the header title. Releasing emits LongPress(false) and
     * shows the title again. A swipe up is followed by a CTA click, which must come last as
     * NativeAdActionButtonTapped.
     */
    @Test fun storyGesturesEmitPageLongPressSwipeAndTapEvents() {
        val ad = nativeAd(gam("/1/stories/native"), stories)
        val events = ad.events()
        ad.handleAdAction(StorytellerPlayerAction.Play)
        // Lets the page settle after Play before any touch is sent.
        runMainLooperUntil(600) { false }
        val overlay = ad.find<View>(R.id.overlay)
        AdPage.tap(overlay)
        AdPage.tap(ad.find(R.id.storyteller_adFragment_left_edge))
        assertEquals(listOf(StorytellerGamAdAction.NextPage, StorytellerGamAdAction.PreviousPage), events.toList())
        events.clear()
        AdPage.longPress(overlay)
        assertEquals(listOf(StorytellerGamAdAction.LongPress(true)), events.toList())
        assertFalse(ad.find<View>(R.id.storyteller_adFragment_header_title).isShown)
        AdPage.release(overlay)
        assertEquals(StorytellerGamAdAction.LongPress(false), events.last())
        assertTrue(ad.find<View>(R.id.storyteller_adFragment_header_title).isShown)
        events.clear()
        AdPage.swipeUp(overlay)
        ad.find<View>(R.id.storyteller_adFragment_action_button).performClick()
        runMainLooperUntil(300) { false }
        assertEquals(StorytellerGamAdAction.SwipeUp, events.first())
        assertTrue(events.last() is StorytellerGamAdAction.NativeAdActionButtonTapped)
    }

    @Test fun mediaControlsOfAPartlyClippedWebViewTakeTheTouchesOnThem() {
        // The WebView is twice as tall as its 400x400 frame, so only its top half is on screen.
        // Robolectric's WebView takes no frame from layout, so it is given one.
        val webView = WebView(app)
        // The outer frame is laid out, and the inner frame holding the WebView is limited to 400
        // by 400.
        AdPage.layOut(FrameLayout(app).apply { addView(FrameLayout(app).apply { addView(webView) }, FrameLayout.LayoutParams(400, 400)) })
        webView.right = 400
        webView.bottom = 800
        var state: StoryMediaControlPassThroughState? = null
        // The probe reports a 100 by 200 viewport and one play_pause_button rect, and state
        // receives the pass-through state built from it.
        StoryMediaDomProber().onProbeResult({ state = it }, webView,
            """{"ok":true,"viewport":{"width":100,"height":200},"items":[{"id":"play_pause_button","rect":{"left":10,"top":20,"right":20,"bottom":30}}]}""")
        // The button's viewport rect scales by 4 onto the whole view: (40, 80) to (80, 120).
        val shown = Rect().also { webView.getGlobalVisibleRect(it) }
        // The visible rect starts at the view's top-left, because only the top half is clipped
        // away. An offset of (60, 100) therefore lands inside the scaled button at (40, 80) to
        // (80, 120).
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, shown.left + 60f, shown.top + 100f, 0)
        // With the probed state, the WebView itself must claim the touch.
        assertEquals(webView, StoryMediaDomProber.findTouchTarget(touch, null, state))
    }

    /**
     * On a story page with custom controls, player actions drive the video and the CTA. Unmuting
     * must reach the controller. HideCTA hides the button, and Pause shows it again. Finished
     * hides the whole ad view. None of these steps may emit a view state, which the final check on
     * events confirms.
     */
    @Test fun playerActionsAndVideoCallbacksDriveTheStoryPage() {
        val ad = nativeAd(gam("/1/stories/native-video"), stories)
        val video = (StandInAdService.lastServed as NativeAd).mediaContent.videoController
        val events = ad.events()
        val cta = ad.find<View>(R.id.storyteller_adFragment_action_button)
        // Restart names the page, so that later Play and video-end handling apply to it.
        ad.handleAdAction(StorytellerPlayerAction.Restart("page-1"))
        ad.handleAdAction(StorytellerPlayerAction.Play)
        assertTrue(runMainLooperUntil(2_000) { video.playbackState == VideoController.PLAYBACK_STATE_PLAYING })
        ad.handleAdAction(StorytellerPlayerAction.MuteStateChanged(false))
        assertFalse(video.isMuted)
        ad.handleAdAction(StorytellerPlayerAction.HideCTA)
        assertFalse(cta.isShown)
        ad.handleAdAction(StorytellerPlayerAction.Pause())
        assertEquals(VideoController.PLAYBACK_STATE_PAUSED, video.playbackState)
        assertTrue(cta.isShown)
        ad.handleAdAction(StorytellerPlayerAction.Finished("page-1"))
        assertFalse(ad.adView.isShown)
        // Only the current page plays: once restarted, an ended video starts over.
        ad.handleAdAction(StorytellerPlayerAction.Restart("page-1"))
        ad.handleAdAction(StorytellerPlayerAction.Play)
        runMainLooperUntil(800) { false }
        // Ending the video here must lead to a replay, since the page was restarted and played
        // again.
        video.end()
        assertTrue(runMainLooperUntil(2_000) { video.playbackState == VideoController.PLAYBACK_STATE_PLAYING })
        ad.handleAdAction(StorytellerPlayerAction.Destroyed)
        assertNull(video.videoLifecycleCallbacks)
        assertTrue(events.isEmpty())
    }

    /**
     * Without custom controls, the page reports the video's own callbacks instead. Playing,
     * pausing and ending must emit NativeAdResumed, NativeAdPaused and NativeAdEnd, in that order.
     */
    @Test fun storyVideoWithoutCustomControlsReportsItsProgress() {
        val ad = nativeAd(gam("/1/stories/native-video-nocontrols"), stories)
        val video = (StandInAdService.lastServed as NativeAd).mediaContent.videoController
        val events = ad.events()
        ad.handleAdAction(StorytellerPlayerAction.Restart("page-1"))
        ad.handleAdAction(StorytellerPlayerAction.Play)
        assertTrue(runMainLooperUntil(2_000) { video.playbackState == VideoController.PLAYBACK_STATE_PLAYING })
        video.pause()
        video.end()
        runMainLooperUntil(300) { false }
        assertEquals(listOf(StorytellerGamAdAction.NativeAdResumed, StorytellerGamAdAction.NativeAdPaused, StorytellerGamAdAction.NativeAdEnd), events.toList())
    }

    /**
     * Only the first three events are compared, since more may follow the end of the video. On a
     * clip, an end is reported as NativeAdVideoLooped.
     */
    @Test fun clipVideoCallbacksEmitPausedResumedAndLoopedAndRemute() {
        val ad = nativeAd(gam("/1/clips/native-video"), clips)
        val video = (StandInAdService.lastServed as NativeAd).mediaContent.videoController
        val events = ad.events()
        ad.handleAdAction(StorytellerPlayerAction.Play)
        assertTrue(runMainLooperUntil(2_000) { video.playbackState == VideoController.PLAYBACK_STATE_PLAYING })
        video.pause()
        video.play()
        video.end()
        runMainLooperUntil(300) { false }
        assertEquals(listOf(StorytellerGamAdAction.NativeAdPaused, StorytellerGamAdAction.NativeAdResumed, StorytellerGamAdAction.NativeAdVideoLooped), events.take(3))
        // Toggling mute on the controller must emit MuteStateToggled carrying the new muted state.
        video.mute(!video.isMuted)
        assertEquals(StorytellerGamAdAction.MuteStateToggled(video.isMuted), events.last())
    }

    /**
     * Runs for a story unit and a clip unit. The module's native ads manager must track exactly
     * one viewStates entry before release. Play is asked for and releaseAd is called straight
     * after, so the play never starts. Release must also remove the title's text watchers and the
     * tracked flow, and destroy the NativeAd.
     */
    @Test fun releasingTheAdStopsItsPendingPlayRemovesItsFlowAndTitleWatcherAndDestroysTheNativeAd() {
        for ((unit, info) in listOf("/1/stories/native-video" to stories, "/1/clips/native-video" to clips)) {
            val module = gam(unit)
            val ad = nativeAd(module, info)
            val native = StandInAdService.lastServed as NativeAd
            val controller = module.nativeAdsManagerLazy.get()
            assertEquals(1, controller.viewStates.size)
            ad.handleAdAction(StorytellerPlayerAction.Play)
            ad.releaseAd()
            runMainLooperUntil(800) { false }
            assertFalse(native.mediaContent.videoController.playbackState == VideoController.PLAYBACK_STATE_PLAYING)
            assertTrue(shadowOf(ad.find<TextView>(R.id.storyteller_adFragment_header_title)).watchers.isEmpty())
            assertTrue(controller.viewStates.isEmpty())
            assertTrue(native.isDestroyed)
        }
    }
}
