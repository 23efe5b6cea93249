// The example host: does the host SDK's part for each ad module under Robolectric, against local
// stand-ins only. Start it with `mvn -q test-compile exec:java` (see README.md).
package com.torsano.example

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.StandInAdService
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.StorytellerUserActivity.EventType
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.entities.StorytellerCustomNativeTemplateIds
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.StorytellerGamModule
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.modules.ads.R
import android.view.View
import android.view.ViewGroup
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.torsano.domain.ads.ports.StorytellerModule
import com.torsano.modules.vast.StorytellerGamVastModule
import com.torsano.modules.vast.StorytellerVastModule
import com.torsano.modules.vast.UrlFormat
import com.torsano.modules.vast.observability.VastObservabilityEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * Runs ExampleHost through JUnit from a plain main, prints each failure's trace, and exits with 0
 * only when every test passed, so a script can read the outcome from the status.
 */
fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Native graphics mode lets AdPage draw real pixels into the PNGs, and the qualifiers fix a 360 by
 * 640 dp screen at xxhdpi, so 1080 by 1920 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ExampleHost {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The ad-unit lambdas below pick a unit by which of these two request infos they get.
     */
    private val stories = StorytellerAdRequestInfo.StoriesAdRequestInfo(storyId = "story-1", categories = listOf("sports"))
    private val clips = StorytellerAdRequestInfo.ClipsAdRequestInfo(collection = "highlights")

    @Test
    fun run() {
        // use shuts the VAST server down once the VAST part is done, even if it throws, before the
        // GAM and AdMob runs start.
        VastStandInServer(File("example/vast"), echo = true).use { server ->
            runVast(server)
        }
        runGam()
        runAdMob()
    }


    private fun runGam() {
        val gam = StorytellerGamModule.getInstance(app, "example", true)
        // Clip requests get the native-video unit and all others the stories native unit; both
        // names contain native, so AdLoader answers each with a native ad. The PPID carries
        // surrounding spaces, and the request line printed by show reveals how the module passes
        // it on.
        gam.init(
            adUnit = { info -> if (info is StorytellerAdRequestInfo.ClipsAdRequestInfo) "/1234/clips/native-video" else "/1234/stories/native" },
            templateIds = StorytellerCustomNativeTemplateIds(stories = "11223344"),
            keyValuePairs = { mapOf("section" to "sports") },
            bottomBannerAdUnit = { "/1234/bottom-banner" },
            publisherProvidedId = { "  reader-42 " },
            configureAdRequestBuilder = { _, builder -> builder.addCustomTargeting("hook", "sync") },
        )
        println("\n== StorytellerGamModule: native ad for a story")
        showPage(show(gam, stories), "gam-story")
        println("\n== StorytellerGamModule: native ad for a clip")
        showPage(show(gam, clips), "gam-clip")
        // AdLoader picks the kind from the unit name: banner gives a banner, custom a
        // custom-format ad when the module asked for one, and the nofill unit, matching no kind,
        // an error.
        for (unit in listOf("/1234/stories/banner", "/1234/stories/custom-image", "/1234/stories/custom-video", "/1234/stories/nofill")) {
            println("\n== StorytellerGamModule: $unit")
            gam.init(adUnit = { unit }, templateIds = StorytellerCustomNativeTemplateIds(stories = "11223344"), keyValuePairs = { mapOf("section" to "sports") })
            // An error outcome, as for a unit with no fill, is skipped; a banner is driven, and an
            // ad with no standard ad is tracked as a custom-format ad.
            val ad = show(gam, stories) as? StorytellerAd ?: continue
            (ad.standardAd as? StorytellerStandardAd.BannerStandardAd)?.let { banner -> driveBanner(banner) }
            if (ad.standardAd == null) trackCustomFormatAd(gam, ad)
        }
        println("\n== StorytellerGamModule: bottom banner")
        gam.init(adUnit = { "/1234/stories/native" }, bottomBannerAdUnit = { "/1234/bottom-banner" })
        var bottom: Any? = null
        // Both the success and the error callback store into bottom, so the wait below ends on
        // either, or after the default 10 s.
        gam.getBottomBannerAd(AdContext(app), stories, { bottom = it }, { bottom = it })
        runMainLooperUntil { bottom != null }
        println("  $bottom")
    }

    private fun runAdMob() {
        val adMob = StorytellerAdMobModule.getInstance(app, "example", true)
        // As the heading says, this pairing shows the native unit tried first and the banner unit
        // as fallback, whose cause the second callback in show prints.
        adMob.init(nativeAdUnit = { "ca-app-pub-1/nofill-native" }, bannerAdUnit = { "ca-app-pub-1/banner" }, keyValuePairs = { mapOf("section" to "sports") })
        println("\n== StorytellerAdMobModule: native first, banner fallback")
        show(adMob, stories)
        // Stories now get the nocta native unit and clips the native-video one.
        adMob.init(nativeAdUnit = { info -> if (info is StorytellerAdRequestInfo.ClipsAdRequestInfo) "ca-app-pub-1/native-video" else "ca-app-pub-1/native-nocta" })
        println("\n== StorytellerAdMobModule: native ad for a story, without a call to action")
        showPage(show(adMob, stories), "admob-story")
        println("\n== StorytellerAdMobModule: native ad for a clip")
        showPage(show(adMob, clips), "admob-clip")
        println("\n== StorytellerAdMobModule: bottom banner")
        adMob.init(nativeAdUnit = { "ca-app-pub-1/native" }, bottomBannerAdUnit = { "ca-app-pub-1/bottom-banner" })
        var bottom: Any? = null
        adMob.getBottomBannerAd(AdContext(app), stories, { bottom = it }, { bottom = it })
        runMainLooperUntil { bottom != null }
        println("  $bottom")
    }

    /**
     * Requests one ad and runs the main looper until onComplete or onError stores an outcome; the
     * fallback callback only prints and does not end the wait. Returns the ad, the error, or null
     * when 10 s pass first.
     */
    private fun show(module: StorytellerModule, info: StorytellerAdRequestInfo): Any? {
        var outcome: Any? = null
        val onComplete: (StorytellerAd) -> Unit = { ad ->
            outcome = ad
            ad.standardAd?.onPaidEvent = { println("  paid event: $it") }
        }
        module.getAd(AdContext(app), AdSlot("slot"), info, onComplete, { println("  fallback after: ${it.message}") }, { outcome = it })
        runMainLooperUntil { outcome != null }
        // lastRequest holds the most recent request any loader passed to StandInAdService.
        println("  request: ${StandInAdService.lastRequest?.let { describe(it) }}")
        println("  result: $outcome")
        return outcome
    }

    /** Shows a native ad's page as the host would, then touches it and hands it player actions. */
    private fun showPage(outcome: Any?, name: String) {
        // Only native standard ads have a page; banners, custom-format ads, errors and null return
        // here.
        val ad = (outcome as? StorytellerAd)?.standardAd as? StorytellerStandardAd.NativeStandardAd ?: return
        val events = mutableListOf<Any>()
        // The unconfined dispatcher runs the collector on the emitting thread, so each view state
        // is in events as soon as it is emitted and drain sees it; the job is cancelled after the
        // ad is released.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { ad.viewStates.collect { events += it } }
        AdPage.layOut(ad.adView)
        val file = File("target/example/$name.png")
        AdPage.png(ad.adView, file)
        println("  page: ${ad.adView.javaClass.simpleName} drawn to $file, texts ${AdPage.texts(ad.adView)}")
        ad.handleAdAction(StorytellerPlayerAction.Play)
        // Gives the ad 700 ms of looper time after Play before any touch.
        runMainLooperUntil(700) { false }
        val root = ad.adView as ViewGroup
        fun view(id: Int): View? = root.findViewById(id)
        // A gesture is skipped when the layout has no view with that id, and events are drained
        // after each one, so a printed list holds only that gesture's states.
        view(R.id.overlay)?.let { AdPage.tap(it); println("  tap on the overlay: ${events.drain()}") }
        view(R.id.storyteller_adFragment_left_edge)?.let { AdPage.tap(it); println("  tap on the left edge: ${events.drain()}") }
        view(R.id.overlay)?.let {
            AdPage.longPress(it)
            println("  long press: ${events.drain()}, header shown: ${view(R.id.storyteller_adFragment_header_title)?.isShown}")
            AdPage.release(it)
            println("  release: ${events.drain()}, header shown: ${view(R.id.storyteller_adFragment_header_title)?.isShown}")
            AdPage.swipeUp(it)
            println("  swipe up: ${events.drain()}")
        }
        view(R.id.storyteller_adFragment_action_button)?.let { it.performClick(); runMainLooperUntil(200) { false }; println("  click on the call to action: ${events.drain()}") }
        // Each action gets 100 ms of looper time, then the visible texts and the states it caused
        // are printed.
        for (action in listOf(StorytellerPlayerAction.Pause(), StorytellerPlayerAction.MuteStateChanged(true), StorytellerPlayerAction.HideCTA, StorytellerPlayerAction.Finished("page-1"))) {
            ad.handleAdAction(action)
            runMainLooperUntil(100) { false }
            println("  player action $action: texts ${AdPage.texts(ad.adView)}, events ${events.drain()}")
        }
        ad.releaseAd()
        collector.cancel()
    }

    /** Hands a banner the player's actions, taps it, and prints what it reports back. */
    private fun driveBanner(banner: StorytellerStandardAd.BannerStandardAd) {
        val events = mutableListOf<Any>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { banner.playerActionFlow.collect { events += it } }
        val view = banner.view as BaseAdView
        for (action in listOf(StorytellerPlayerAction.Pause(), StorytellerPlayerAction.Play, StorytellerPlayerAction.Finished("page-1"), StorytellerPlayerAction.Restart("page-1"))) {
            // No looper time runs between actions, so the printed pause and visibility are those
            // set during pollPlayerAction itself.
            banner.pollPlayerAction(action)
            println("  player action $action: paused=${view.isPaused} visible=${view.visibility == View.VISIBLE}")
        }
        view.performClick()
        runMainLooperUntil(200) { false }
        println("  tap on the banner: ${events.drain()}")
        collector.cancel()
        banner.disposer()
    }

    /** Reports the player's activity on a custom-format ad, as the host does, and prints what the ad recorded. */
    private fun trackCustomFormatAd(gam: StorytellerGamModule, ad: StorytellerAd) {
        // lastServed is the ad from the latest load, so tracking runs only when that load yielded
        // a custom-format ad.
        val served = StandInAdService.lastServed as? NativeCustomFormatAd ?: return
        val view = View(app)
        for (type in listOf(EventType.STARTED_PLAYING_AD, EventType.OPENED_AD, EventType.CLICKED_AD)) {
            // Each event carries the ad's id and a fresh view; the served ad's impressions,
            // clicked assets and measurement flag are then printed.
            gam.onUserActivityOccurred(type, StorytellerUserActivity(adId = ad.id, adView = view))
        }
        runMainLooperUntil(300) { false }
        println("  after playing, opening and clicking: impressions=${served.impressions} clicks=${served.clickedAssets} measurement started=${served.displayOpenMeasurement.started}")
        // The dismissal carries no ad id or view, and the wait ends once the served ad is
        // destroyed or 500 ms pass.
        gam.onUserActivityOccurred(EventType.DISMISSED_STORY, StorytellerUserActivity())
        runMainLooperUntil(500) { served.destroyed }
        println("  after the story is dismissed: destroyed=${served.destroyed}")
    }

    /**
     * Copies, then clears, so each printed list holds only what arrived since the previous drain.
     */
    private fun MutableList<Any>.drain(): List<Any> = toList().also { clear() }

    /**
     * Prints the network extras keyed by the AdMob adapter class; targeting and PPID are added
     * only for an Ad Manager request, so AdMob requests show extras alone.
     */
    private fun describe(request: com.google.android.gms.ads.AdRequest): String =
        "extras=${request.getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter::class.java)}" +
            ((request as? com.google.android.gms.ads.admanager.AdManagerAdRequest)?.let { " targeting=${it.customTargeting} ppid=${it.publisherProvidedId}" } ?: "")

    private fun runVast(server: VastStandInServer) {
        val vast = StorytellerVastModule.getInstance(app, "example", true)
        // Each file gets its own base path, since the server serves name.xml for the first path
        // segment; the wrapper is requested with query parameters, the rest with path-segment
        // parameters.
        for ((file, format) in listOf("inline" to UrlFormat.PathSegment, "wrapper" to UrlFormat.QueryString, "no-ad" to UrlFormat.PathSegment, "malformed" to UrlFormat.PathSegment)) {
            println("\n== StorytellerVastModule: $file.xml as $format")
            vast.init("${server.baseUrl}/$file", { mapOf("channel" to "sports", "us_privacy" to "1YNN") }, format)
            requestAndRelease(vast, vast.diagnostics(), "vast-$file")
        }
        println("\n== StorytellerVastModule: getAd without a slot, and the bottom banner")
        vast.getAd(AdContext(app), stories, {}, {}, { println("  onError: ${it.message}") })
        vast.getBottomBannerAd(AdContext(app), stories, {}, { println("  onError: ${it.message}") })

        println("\n== StorytellerGamVastModule: inline.xml through the GAM VAST endpoint setting")
        // The GAM VAST endpoint is pointed at the local server's inline file through a system
        // property, set before the module is obtained and initialised.
        System.setProperty("storyteller.gamVastBaseUrl", "${server.baseUrl}/inline")
        val gam = StorytellerGamVastModule.getInstance(app, "example")
        gam.init(
            adUnit = { "/1234/stories/preroll" },
            descriptionUrl = { "https://publisher.example/stories" },
            contentUrl = { "https://publisher.example/stories/story-1" },
            customParams = { mapOf("section" to "sports", "lang" to "en") },
            tagParameters = { mapOf("ppid" to "user-42") },
        )
        requestAndRelease(gam, gam.diagnostics(), "gam-inline")
    }

    /**
     * Requests one ad on a slot, prints the ad or error and the diagnostics gathered until then,
     * then emits the playhead signal that releases the slot.
     */
    private fun requestAndRelease(module: StorytellerModule, diagnostics: SharedFlow<VastObservabilityEvent>, slotId: String) {
        val events = mutableListOf<VastObservabilityEvent>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { diagnostics.collect { events += it } }
        // With a replay of one, tryEmit succeeds even with no collector yet, and a later collector
        // still receives the signal.
        val playhead = MutableSharedFlow<Unit>(replay = 1)
        val slot = AdSlot(slotId, onIntendedPlayheadReached = playhead)
        var outcome: Any? = null
        // On success the slot is marked as filled by this module before the playhead signal is
        // sent.
        module.getAd(AdContext(app), slot, stories, { outcome = it; slot.filledByModule = module }, {}, { outcome = it })
        runMainLooperUntil { outcome != null }
        when (val result = outcome) {
            is StorytellerAd -> printAd(result)
            is StorytellerAdLoadError -> println("  onError: ${result.message}")
        }
        events.forEach { println("  diagnostics: $it") }
        println("  releasing the slot (playhead reached)")
        playhead.tryEmit(Unit)
        // Waits 300 ms of wall time without running the main looper before the collector stops;
        // events arriving then are collected but never printed.
        Thread.sleep(300)
        collector.cancel()
    }

    private fun printAd(ad: StorytellerAd) {
        println("  ad ${ad.id}: ${ad.mediaUrl} (${ad.duration} s, ${ad.mediaWidth}x${ad.mediaHeight}) by ${ad.advertiser}")
        // groupBy keeps first-seen order, so event types print in the order their first pixel
        // appears.
        ad.trackingPixels.groupBy { it.eventType }.forEach { (type, pixels) -> println("    $type -> ${pixels.map { it.url }}") }
        ad.iconOverlays.forEach { println("    icon ${it.program} ${it.imageUrl} ${it.width}x${it.height} at ${it.xPosition}/${it.yPosition}") }
        println("    action ${ad.action}")
    }
}
