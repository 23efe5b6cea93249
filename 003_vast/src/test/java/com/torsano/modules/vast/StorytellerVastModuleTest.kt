/*
 * Tests StorytellerVastModule and StorytellerGamVastModule against VastStandInServer. The server
 * serves XML from a temporary folder that holds the copied fixtures from example/vast plus
 * documents written in start. The load helper calls getAd and waits on the main looper for either
 * callback. The release helper emits on a slot's onIntendedPlayheadReached, so the VAST error URLs
 * queued for that slot can be requested. The tests check request URLs and parameters, how wrapper
 * chains accumulate data, depth and loop limits, error messages, cancellation, diagnostics events,
 * cookies and the GAM query.
 */
package com.torsano.modules.vast

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo.StoriesAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.ads.ports.StorytellerModule
import com.torsano.domain.entities.StorytellerUserActivity.EventType
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.example.VastStandInServer
import com.torsano.example.runMainLooperUntil
import com.torsano.modules.vast.observability.VastObservabilityEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorytellerVastModuleTest {
    @get:Rule val files = TemporaryFolder()
    private lateinit var server: VastStandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val info = StoriesAdRequestInfo(storyId = "story-1")

    @Before fun start() {
        // The fixtures are copied first, so the documents written below sit beside them in the
        // root the server serves. The {{BASE}} placeholder points each wrapper and error URL back
        // at this server.
        File("example/vast").copyRecursively(files.root)
        fun wrapper(name: String, next: String) = vastFile(name, """<Ad><Wrapper><VASTAdTagURI>{{BASE}}/$next</VASTAdTagURI>
            <Error>{{BASE}}/error?code=[ERRORCODE]&amp;from=$name</Error></Wrapper></Ad>""")
        (1..6).forEach { wrapper("d$it", "d${it + 1}") }
        // A wrapper whose tag URI names itself.
        wrapper("loop", "loop")
        wrapper("to-nomedia", "nomedia")
        // The only media file is HLS, so the single candidate is rejected. The error is expected
        // from both this inline ad and the to-nomedia wrapper that leads to it.
        vastFile("nomedia", """<Ad><InLine><Error>{{BASE}}/error?code=[ERRORCODE]&amp;from=nomedia</Error><Creatives><Creative><Linear>
            <MediaFiles><MediaFile type="application/x-mpegURL" height="720">{{BASE}}/media/a.m3u8</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>""")
        // An empty body with version 1.0, used to test refusal by version alone.
        vastFile("old", "", version = "1.0")
        // Written in the order second, first, with sequence 2 then 1.
        // podAdsAreTriedInSequenceOrder expects "first", so selection follows sequence rather than
        // document order.
        vastFile("pod", listOf(2 to "second", 1 to "first").joinToString("") { (sequence, id) ->
            """<Ad id="$id" sequence="$sequence"><InLine><Creatives><Creative><Linear><Duration>00:00:06</Duration>
            <MediaFiles><MediaFile type="video/mp4" height="720">{{BASE}}/media/$id.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>"""
        })
        server = VastStandInServer(files.root)
    }

    @After fun stop() {
        server.close()
        // Clears the GAM base URL override that gamVastRequestCarriesTheGamParameters sets, so it
        // cannot leak into later tests.
        System.clearProperty("storyteller.gamVastBaseUrl")
    }

    private fun vastFile(name: String, body: String, version: String = "4.0") =
        File(files.root, "$name.xml").writeText("""<VAST version="$version">$body</VAST>""")

    /**
     * Each call gets a fresh key. The module is pointed at the given path on the server, with host
     * parameter channel=sports and the chosen URL format.
     */
    private fun vast(path: String, format: UrlFormat = UrlFormat.PathSegment) =
        StorytellerVastModule.getInstance(app, "key-${System.nanoTime()}").apply {
            init("${server.baseUrl}/$path", { mapOf("channel" to "sports") }, format)
        }

    /**
     * The success and error callbacks both store their value. The result is therefore either a
     * StorytellerAd or a StorytellerAdLoadError.
     */
    private fun load(module: StorytellerModule, slot: AdSlot = AdSlot("slot"), context: AdContext = AdContext(app)): Any {
        var outcome: Any? = null
        module.getAd(context, slot, info, { outcome = it }, {}, { outcome = it })
        assertTrue(runMainLooperUntil { outcome != null })
        return outcome!!
    }

    private fun errorOf(module: StorytellerModule, slot: AdSlot = AdSlot("slot")) = (load(module, slot) as StorytellerAdLoadError).message

    /**
     * Emits directly into the slot's playhead flow. The sleep gives the module's reaction time to
     * run before the caller asserts.
     */
    private fun release(slot: AdSlot) {
        (slot.onIntendedPlayheadReached as MutableSharedFlow<Unit>).tryEmit(Unit)
        Thread.sleep(300)
    }

    /**
     * With PathSegment, the module parameters follow the path as name=value segments, and the
     * host's channel=sports comes last. QueryString puts the same pairs after a question mark,
     * joined by ampersands.
     */
    @Test fun inlineAdComesBackWithModuleAndHostParametersAsPathOrQuery() {
        val ad = load(vast("inline")) as StorytellerAd
        assertEquals("inline-ad-1", ad.id)
        assertEquals("${server.baseUrl}/media/ad-640.mp4", ad.mediaUrl)
        assertEquals(15, ad.duration)
        assertEquals("https://shop.example/summer", ad.action!!.destination)
        assertEquals(listOf("${server.baseUrl}/pixel/click"), ad.trackingPixels.filter { it.eventType == EventType.AD_ACTION_BUTTON_TAPPED }.map { it.url })
        assertEquals(5_000L, ad.responseInfo!!.skipOffsetMs)
        assertEquals(listOf("${server.baseUrl}/pixel/progress10"), ad.responseInfo!!.vastTrackingEvents["progress"])
        val path = server.paths("/inline").single()
        assertTrue(path, path.startsWith("/inline/adtype=13/plcmt=3/") && path.endsWith("/vmaxbtr=8000/channel=sports"))

        load(vast("inline", UrlFormat.QueryString))
        val query = server.paths("/inline").last()
        assertTrue(query, query.startsWith("/inline?adtype=13&plcmt=3&") && query.endsWith("&vmaxbtr=8000&channel=sports"))
    }

    /**
     * Impressions from every level come before any start pixel, and outer wrapper pixels precede
     * the inline ad's. Icons are kept in the same order: wrapper first, then inline.
     */
    @Test fun wrapperChainAccumulatesPixelsIconsAndErrorUrls() {
        val ad = load(vast("wrapper")) as StorytellerAd
        val opened = ad.trackingPixels.filter { it.eventType == EventType.OPENED_AD }.map { it.url.substringAfterLast('/') }
        assertEquals(listOf("wrapper-impression", "inner-impression", "impression", "wrapper-start", "start"), opened)
        assertEquals(listOf("WrapperLogo", "AdChoices"), ad.iconOverlays.map { it.program })

        val module = vast("to-nomedia")
        // The slot must name this module as its filler, or releasing it fires nothing.
        val slot = AdSlot("chain").apply { filledByModule = module }
        assertEquals("VAST: No compatible MediaFile among 1 candidates", errorOf(module, slot))
        release(slot)
        assertTrue(runMainLooperUntil { server.paths("/error").size == 2 })
        assertEquals(listOf("/error?code=400&from=to-nomedia", "/error?code=400&from=nomedia"), server.paths("/error"))
    }

    /**
     * d1 is asked for with path-segment parameters, so it contains a further slash and the filter
     * drops it. That leaves only the five followed tag URIs, /d2 to /d6. All six wrappers then
     * report code 302.
     */
    @Test fun wrapperDepthPastFiveAndLoopsAreRefused() {
        fun failAndRelease(path: String): String {
            val module = vast(path)
            val slot = AdSlot(path).apply { filledByModule = module }
            return errorOf(module, slot).also { release(slot) }
        }
        assertEquals("VAST: Wrapper depth exceeded at 6", failAndRelease("d1"))
        assertEquals(listOf("/d2", "/d3", "/d4", "/d5", "/d6"), server.requests.map { it.path }.filter { it!!.startsWith("/d") && "/" !in it.drop(1) })
        assertTrue(runMainLooperUntil { server.paths("/error").size == 6 })
        assertEquals((1..6).map { "/error?code=302&from=d$it" }, server.paths("/error").sorted())

        // The loop wrapper is reached twice before the loop is detected, so its error URL fires
        // twice with code 300.
        assertEquals("VAST: Wrapper loop detected", failAndRelease("loop"))
        assertTrue(runMainLooperUntil { server.paths("/error").size == 8 })
        assertEquals(List(2) { "/error?code=300&from=loop" }, server.paths("/error").drop(6))
    }

    @Test fun podAdsAreTriedInSequenceOrder() {
        assertEquals("first", (load(vast("pod")) as StorytellerAd).id)
    }

    @Test fun responseFailuresReachOnError() {
        // The message reports how many error URLs were queued from the response that held no ad.
        assertEquals("VAST: No ad in VAST response (1 error URLs queued)", errorOf(vast("no-ad")))
        assertEquals("VAST: Malformed VAST XML: XmlPullParserException at line 6, column 14", errorOf(vast("malformed")))
        assertEquals("VAST: HTTP 404", errorOf(vast("missing")))
        assertEquals("VAST: Unsupported VAST version: \"1.0\"", errorOf(vast("old")))
    }

    /**
     * The same fixed-key module is reinitialised for each URL. A blank URL, the http scheme and a
     * URL over 2048 characters must all fail before any request reaches the server.
     */
    @Test fun badBaseUrlsAreRefusedBeforeAnyRequest() {
        val module = StorytellerVastModule.getInstance(app, "base-urls")
        fun errorFor(baseUrl: String): String {
            module.init(baseUrl, { emptyMap() })
            return errorOf(module)
        }
        assertEquals("VAST: VAST endpoint URL is null or blank", errorFor(" "))
        assertEquals("VAST: Invalid URL scheme", errorFor("http://localhost/inline"))
        assertTrue(errorFor("${server.baseUrl}/${"x".repeat(2048)}").startsWith("VAST: URL exceeds 2048 chars"))
        assertTrue(server.requests.isEmpty())
    }

    /**
     * A completed cancellation signal and an inactive context must both end in onError before any
     * request is made.
     */
    @Test fun cancelledSlotOrInactiveContextEndsInOnError() {
        val cancelled = AdSlot("cancelled").apply { cancellationSignal.complete() }
        assertEquals("VAST: VAST request cancelled", errorOf(vast("inline"), cancelled))
        assertEquals("VAST: VAST request cancelled", (load(vast("inline"), context = AdContext(app).apply { isActive = false }) as StorytellerAdLoadError).message)
        assertTrue(server.requests.isEmpty())
    }

    /**
     * The no-ad response queues one error URL for each of the three slots. The cancelled slot is
     * cancelled after loading, so its URLs are dropped. The slot filled by another module is
     * released but fires nothing. Only releasing mine requests the URL, with code 303.
     */
    @Test fun errorUrlsFireOnlyWhenTheSlotIsReleasedForThisModule() {
        val module = vast("no-ad")
        val mine = AdSlot("mine").apply { filledByModule = module }
        val others = AdSlot("others").apply { filledByModule = "another module" }
        val cancelled = AdSlot("cancelled")
        listOf(mine, others, cancelled).forEach { errorOf(module, it) }
        cancelled.cancellationSignal.complete()
        release(others)
        Thread.sleep(200)
        assertTrue(server.paths("/error").isEmpty())
        release(mine)
        assertTrue(runMainLooperUntil { server.paths("/error").isNotEmpty() })
        assertEquals(listOf("/error?code=303&from=no-ad"), server.paths("/error"))
    }

    /**
     * The wrapper load must emit RequestStarted, WrapperResolved at depth 2 and RequestCompleted.
     * The cancelled load then emits only RequestFailed, with error type Cancelled.
     */
    @Test fun diagnosticsEmitTheRequestEvents() {
        val module = vast("wrapper")
        val events = mutableListOf<VastObservabilityEvent>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { module.diagnostics().collect { events += it } }
        load(module)
        errorOf(module, AdSlot("cancelled").apply { cancellationSignal.complete() })
        collector.cancel()
        assertEquals(
            listOf("RequestStarted", "WrapperResolved", "RequestCompleted", "RequestFailed"),
            events.map { it.javaClass.simpleName },
        )
        assertEquals(2, (events[1] as VastObservabilityEvent.WrapperResolved).depth)
        assertEquals("Cancelled", (events[3] as VastObservabilityEvent.RequestFailed).errorType)
    }

    /**
     * Both slotless calls and a call on a module that was never initialised must reach their error
     * callbacks. The last error must mention init(). The second load must send back the vast_uid
     * cookie built from the server's port.
     */
    @Test fun slotlessGetAdBottomBannerAndMissingInitEndInOnErrorWhileCookiesComeBack() {
        val module = vast("inline")
        val errors = mutableListOf<String>()
        module.getAd(AdContext(app), info, {}, {}, { errors += it.message })
        module.getBottomBannerAd(AdContext(app), info, {}, { errors += it.message })
        StorytellerVastModule.getInstance(app, "never-initialised").getAd(AdContext(app), AdSlot("s"), info, {}, {}, { errors += it.message })
        assertEquals(3, errors.size)
        assertTrue(errors[2], errors[2].contains("init()"))

        load(module)
        load(module)
        assertEquals("vast_uid=${server.requests[0].requestUrl!!.port}-1", server.requests[1].getHeader("Cookie"))
    }

    /**
     * The system property redirects the GAM VAST base URL to the inline fixture. The ad unit
     * becomes iu, and isMuted becomes vpmute=1. Custom params drop the empty pair, leaving
     * section=sports. Tag parameters arrive as query parameters of their own.
     */
    @Test fun gamVastRequestCarriesTheGamParameters() {
        System.setProperty("storyteller.gamVastBaseUrl", "${server.baseUrl}/inline")
        val gam = StorytellerGamVastModule.getInstance(app, "gam-${System.nanoTime()}")
        gam.init(
            adUnit = { "/1234/stories" },
            descriptionUrl = { "https://publisher.example/page" },
            contentUrl = { "https://publisher.example/story" },
            customParams = { mapOf("section" to "sports", "empty" to "") },
            tagParameters = { mapOf("ppid" to "user-42", "vpos" to "1") },
        )
        val ad = load(gam, context = AdContext(app).apply { isMuted = true }) as StorytellerAd
        assertEquals("inline-ad-1", ad.id)
        val query = server.requests.single().requestUrl!!
        assertEquals("/1234/stories", query.queryParameter("iu"))
        assertEquals("vast", query.queryParameter("output"))
        assertTrue(query.queryParameter("sz")!!.matches(Regex("\\d+x\\d+")))
        assertTrue(query.queryParameter("correlator")!!.toLong() > 0)
        assertEquals("https://publisher.example/page", query.queryParameter("description_url"))
        assertEquals("https://publisher.example/story", query.queryParameter("url"))
        assertEquals("1", query.queryParameter("vpmute"))
        assertEquals("section=sports", query.queryParameter("cust_params"))
        assertEquals("user-42", query.queryParameter("ppid"))
        assertEquals("1", query.queryParameter("vpos"))
    }
}
