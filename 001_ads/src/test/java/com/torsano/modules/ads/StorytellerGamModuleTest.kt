/*
 * Drives StorytellerGamModule end to end under Robolectric, then reads
 * StandInAdService.lastRequest and lastServed to see what was sent and served. Each test builds a
 * fresh module, loads through load or one of the module's getAd variants, and pumps the main
 * looper with runMainLooperUntil until a callback fires. The assertions then check the
 * AdManagerAdRequest (network extras, custom targeting, publisher id) or the StorytellerAd or
 * StorytellerAdLoadError that came back. Ad tracking lives in global Storyteller state, so any
 * test that turns it off depends on the @After method to turn it back on.
 */
package com.torsano.modules.ads

import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.StandInAdService
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.torsano.Storyteller
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo.StoriesAdRequestInfo
import com.torsano.domain.ads.entities.StorytellerCustomNativeTemplateIds
import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.StorytellerUserActivity.EventType
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerAdAction
import com.torsano.domain.entities.ads.StorytellerAdPaidEvent
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.example.runMainLooperUntil
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android classes and the main looper that View, AdManagerAdView and
 * runMainLooperUntil need on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class StorytellerGamModuleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val info = StoriesAdRequestInfo(storyId = "story-7", categories = listOf("news"))

    /**
     * Storyteller.eventTrackingOptions is static, so a test that leaves tracking disabled would
     * strip the key-values and publisher id from every later test's request.
     */
    @After fun trackingBackOn() {
        Storyteller.eventTrackingOptions = Storyteller.StorytellerEventTrackingOptions(enableAdTracking = true)
    }

    private fun module(unit: String?, templateId: String? = "778899") = StorytellerGamModule.getInstance(app, "gam-${System.nanoTime()}", false).apply {
        init(
            adUnit = { unit!! },
            templateIds = StorytellerCustomNativeTemplateIds(stories = templateId),
            keyValuePairs = { mapOf("section" to "sports", "stStoryId" to "client") },
            bottomBannerAdUnit = { "/1/bottom-banner" },
            publisherProvidedId = { "  reader-42 " },
            configureAdRequestBuilder = { _, builder -> builder.addCustomTargeting("hook", "sync") },
        )
    }

    /**
     * The 4th callback collects every ad unit id that gets requested. The 5th (success) and 7th
     * (error) both write outcome, so the result is either a StorytellerAd or a
     * StorytellerAdLoadError, and callers cast to whichever they expect. The assertTrue fails the
     * test if neither callback fires before runMainLooperUntil gives up.
     */
    private fun load(module: StorytellerGamModule, context: AdContext = AdContext(app), requested: MutableList<String> = mutableListOf()): Any {
        var outcome: Any? = null
        module.getAdWithRequestTracking(context, AdSlot("slot"), info, { requested += it }, { outcome = it }, {}, { outcome = it })
        assertTrue(runMainLooperUntil { outcome != null })
        return outcome!!
    }

    /**
     * The cast throws if the last request was not an AdManagerAdRequest, which makes every caller
     * also check the request type.
     */
    private fun lastRequest() = StandInAdService.lastRequest as AdManagerAdRequest

    /**
     * A native load sends a single request, with the host key-values in the AdMob network extras,
     * the hook's custom targeting and the trimmed publisher id. With tracking off the same load
     * sends an empty extras bundle and no publisher id.
     */
    @Test fun oneRequestServesNativeBannerOrCustomFormatWithKeyValuesAndPublisherId() {
        val requested = mutableListOf<String>()
        val native = load(module("/1/stories/native"), requested = requested) as StorytellerAd
        assertEquals(StorytellerAd.Type.NATIVE, native.type)
        assertEquals(listOf("/1/stories/native"), requested)
        // The extras bundle merges the host's "section" with the tracking key-values built from
        // info.
        val extras = lastRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)!!
        assertEquals("sports", extras.getString("section"))
        assertEquals("story-7", extras.getString("stStoryId"))
        assertEquals("sync", lastRequest().customTargeting.getString("hook"))
        assertEquals("reader-42", lastRequest().publisherProvidedId)

        Storyteller.eventTrackingOptions = Storyteller.StorytellerEventTrackingOptions(enableAdTracking = false)
        load(module("/1/stories/native"))
        assertTrue(lastRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.isEmpty)
        assertNull(lastRequest().publisherProvidedId)
    }

    /**
     * For the custom-image unit, the custom format assets fill in the media url, the advertiser, a
     * WEB action with its landing url and "Shop now" label, and the one OPENED_AD tracking pixel.
     * The custom-video unit gives a VIDEO ad.
     */
    @Test fun customFormatAdsCarryTheirAssetsActionAndPixel() {
        val image = load(module("/1/stories/custom-image")) as StorytellerAd
        assertEquals("https://ads.example/1/stories/custom-image/image.png", image.mediaUrl)
        assertEquals("Stand-in advertiser", image.advertiser)
        assertEquals(StorytellerAdAction(StorytellerAdAction.Type.WEB, "https://ads.example/1/stories/custom-image/landing", "Shop now"), image.action)
        assertEquals(listOf("https://ads.example/1/stories/custom-image/impression"), image.trackingPixels.filter { it.eventType == EventType.OPENED_AD }.map { it.url })
        val video = load(module("/1/stories/custom-video")) as StorytellerAd
        assertEquals(StorytellerAd.Type.VIDEO, video.type)
        assertEquals("https://ads.example/1/stories/custom-video/video.mp4", video.mediaUrl)
        // A blank template id registers no custom format, so nothing the loader asked for is served.
        assertTrue(load(module("/1/stories/custom-image", templateId = " ")) is StorytellerAdLoadError)
    }

    /**
     * Activities that carry the ad's id reach the cached custom format ad. STARTED_PLAYING_AD
     * records one impression, CLICKED_AD clicks the "VideoURL" asset, and OPENED_AD starts display
     * open measurement on the view. DISMISSED_STORY carries no ad id but still destroys the cached
     * ad, and after that a second STARTED_PLAYING_AD leaves impressions at 1.
     */
    @Test fun userActivityTracksTheCachedCustomFormatAdAndADismissClearsIt() {
        val gam = module("/1/stories/custom-video")
        val ad = load(gam) as StorytellerAd
        // Kept so its counters can be read after the module has handled each activity.
        val served = StandInAdService.lastServed as NativeCustomFormatAd
        val view = View(app)
        gam.onUserActivityOccurred(EventType.STARTED_PLAYING_AD, StorytellerUserActivity(adId = ad.id))
        gam.onUserActivityOccurred(EventType.CLICKED_AD, StorytellerUserActivity(adId = ad.id, adView = view))
        gam.onUserActivityOccurred(EventType.OPENED_AD, StorytellerUserActivity(adId = ad.id, adView = view))
        // The activities are handled through the main looper, not inline, so the test waits for
        // all three effects together.
        assertTrue(runMainLooperUntil { served.impressions == 1 && served.clickedAssets == listOf("VideoURL") && served.displayOpenMeasurement.started })
        gam.onUserActivityOccurred(EventType.DISMISSED_STORY, StorytellerUserActivity())
        assertTrue(runMainLooperUntil(2_000) { served.destroyed })
        gam.onUserActivityOccurred(EventType.STARTED_PLAYING_AD, StorytellerUserActivity(adId = ad.id))
        Thread.sleep(100)
        runMainLooperUntil(200) { false }
        assertEquals(1, served.impressions)
    }

    /**
     * Runs twice, first as an inline banner through getAd and then as a bottom banner through
     * getBottomBannerAd. Both must follow Play and Pause, report a paid event and turn a click
     * into BannerAdActionButtonTapped.
     */
    @Test fun bannerFollowsPlayerActionsReportsClicksAndPaidEvents() {
        for (bottom in listOf(false, true)) {
            val gam = module("/1/stories/banner")
            var outcome: Any? = null
            val paid = mutableListOf<StorytellerAdPaidEvent>()
            val onComplete: (StorytellerAd) -> Unit = { ad -> outcome = ad; ad.standardAd!!.onPaidEvent = { paid += it } }
            if (bottom) gam.getBottomBannerAd(AdContext(app), info, onComplete) { outcome = it }
            else gam.getAd(AdContext(app), info, onComplete, {}) { outcome = it }
            assertTrue(runMainLooperUntil { outcome != null })
            assertEquals("sync", lastRequest().customTargeting.getString("hook"))
            val banner = (outcome as StorytellerAd).standardAd as StorytellerStandardAd.BannerStandardAd
            val events = mutableListOf<StorytellerPlayerAction>()
            val collector = CoroutineScope(Dispatchers.Unconfined).launch { banner.playerActionFlow.collect { events += it } }
            val view = banner.view as AdManagerAdView
            // Pause and Play sent through pollPlayerAction switch the AdManagerAdView's isPaused
            // state.
            banner.pollPlayerAction(StorytellerPlayerAction.Pause())
            assertTrue(view.isPaused)
            banner.pollPlayerAction(StorytellerPlayerAction.Play)
            assertFalse(view.isPaused)
            assertTrue(runMainLooperUntil { paid.isNotEmpty() })
            view.performClick()
            assertTrue(events.single() is StorytellerGamAdAction.BannerAdActionButtonTapped)
            // Only the bottom banner is checked against the bottom banner ad unit passed to init.
            if (bottom) assertEquals("/1/bottom-banner", paid.single().adUnitId)
            // The scope is not tied to the test, so the collector is cancelled by hand.
            collector.cancel()
        }
    }

    /**
     * With the three-argument configure hook, the host finishes enrichment through a completion.
     * onSuccess sends its builder, onNoFill sends the plain request, and completing the context's
     * cancellationSignal stops the load before any ad unit is requested.
     */
    @Test fun asyncConfigurationSendsTheEnrichedRequestOrThePlainOneAndStopsWhenCancelled() {
        // answer receives the completion and the builder, and decides how each enrichment ends.
        fun asyncModule(unit: String = "/1/stories/native", answer: (StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>, AdManagerAdRequest.Builder) -> Unit) =
            StorytellerGamModule.getInstance(app, "async-${System.nanoTime()}", false).apply {
                init(adUnit = { unit }, keyValuePairs = { mapOf("section" to "sports") }, bottomBannerAdUnit = { "/1/bottom-banner" }, configureAdRequestBuilder = { _, builder, completion -> answer(completion, builder) })
            }
        // After onSuccess, the host's "segment" and the init "section" key-value both appear in
        // the request's custom targeting.
        load(asyncModule { completion, builder -> completion.onSuccess(builder.addCustomTargeting("segment", "gold")) })
        assertEquals("gold", lastRequest().customTargeting.getString("segment"))
        assertEquals("sports", lastRequest().customTargeting.getString("section"))
        // The host changed the builder and then called onNoFill, yet "segment" is missing, so the
        // plain request is not built from the builder handed to the host.
        load(asyncModule { completion, builder -> builder.addCustomTargeting("segment", "gold"); completion.onNoFill() })
        assertNull(lastRequest().customTargeting.getString("segment"))

        // A banner's view sends a second request of its own, and the host enriches each of them.
        var asked = 0
        val banners = asyncModule("/1/stories/banner") { completion, builder -> asked++; completion.onSuccess(builder.addCustomTargeting("segment", "gold")) }
        load(banners)
        assertEquals(2, asked)
        assertEquals("gold", lastRequest().customTargeting.getString("segment"))
        var bottom: Any? = null
        banners.getBottomBannerAd(AdContext(app), info, { bottom = it }) { bottom = it }
        assertTrue(runMainLooperUntil { bottom != null })
        assertEquals(4, asked)
        assertEquals("gold", lastRequest().customTargeting.getString("segment"))

        val context = AdContext(app)
        val requested = mutableListOf<String>()
        StorytellerGamModule.getInstance(app, "async-${System.nanoTime()}", false).apply {
            // Completion is never called. Completing the cancellation signal is the only thing
            // that ends this enrichment.
            init(adUnit = { "/1/stories/native" }, configureAdRequestBuilder = { _, _, _ -> context.cancellationSignal.complete() })
        }.getAdWithRequestTracking(context, AdSlot("s"), info, { requested += it }, {}, {}, {})
        // The condition is always false, so this just runs the looper for 500 ms to give a wrongly
        // sent request time to show up.
        runMainLooperUntil(500) { false }
        assertTrue(requested.isEmpty())
    }

    /**
     * An inactive context, a module that was never given an ad unit, and a no-fill unit each end
     * in onError with the message, code, domain or response info shown.
     */
    @Test fun inactiveContextMissingAdUnitAndLoadFailureEndInOnError() {
        val inactive = load(module("/1/stories/native"), AdContext(app).apply { isActive = false }) as StorytellerAdLoadError
        assertEquals("Skipping GAM request because AdContext is no longer active", inactive.message)
        // Without init, no adUnit lambda is set, which gives the "Ad unit id is not set" error.
        val unset = StorytellerGamModule.getInstance(app, "unset-${System.nanoTime()}", false)
        assertEquals("Ad unit id is not set", (load(unset) as StorytellerAdLoadError).message)
        val failed = load(module("/1/stories/nofill")) as StorytellerAdLoadError
        assertEquals(3, failed.code)
        assertEquals(StandInAdService.DOMAIN, failed.domain)
        // The ad unit id in the error's response info lets a failure be traced back to the unit
        // that was requested.
        assertEquals("/1/stories/nofill", failed.responseInfo!!.adUnitId)
    }
}
