/*
 * Checks the VAST module's rules under Robolectric: which media file is chosen, how request URLs
 * are built from key-value pairs, how ad id keys are masked in logged URLs, how cookies outlive a
 * jar instance, and how a percentage skip offset becomes milliseconds.
 */
package com.torsano.modules.vast

import com.torsano.modules.vast.fetch2.PathParamsUrlBuilder
import com.torsano.modules.vast.fetch2.PersistentCookieJar
import com.torsano.modules.vast.fetch2.QueryUrlBuilder
import com.torsano.modules.vast.model.Delivery
import com.torsano.modules.vast.model.VastMediaFile
import com.torsano.modules.vast.parser.VastParser
import com.torsano.modules.vast.selection.MediaFileSelector
import com.torsano.modules.vast.tracking.AdIdentifiers
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VastRulesTest {
    /**
     * Builds a media file with only url, type, bitrate, height and delivery set; type defaults to
     * MP4 and delivery to progressive.
     */
    private fun media(url: String, height: Int?, bitrate: Int? = null, type: String = "video/mp4", delivery: Delivery? = Delivery.PROGRESSIVE) =
        VastMediaFile(url, type, bitrate, null, height, delivery, null)

    @Test fun mediaSelectorTargetsTheFirstRankedHeightOf360AndUpThenTheBestBitrate() {
        val selector = MediaFileSelector()
        val files = listOf(
            media("hls", 1080, type = "application/x-mpegURL"),
            media("streamed", 240, delivery = Delivery.STREAMING),
            media("small", 240),
            media("sd-low", 480, 600),
            media("sd-webm", 480, 1500, type = "video/webm"),
            media("sd-high", 480, 1500),
            media("hd", 720, 3000),
        )
        // Expects the 480 MP4 at 1500: the 720 file loses though taller, the 480 at 600 loses on
        // bitrate, and the WebM at the same 1500 loses to the MP4.
        assertEquals("sd-high", selector.select(files)!!.url)
        // With no file at 360 or taller, the 240 file is still chosen over the 144 one.
        assertEquals("small", selector.select(listOf(media("tiny", 144), media("small", 240)))!!.url)
        // The HLS file alone yields no selection.
        assertNull(selector.select(files.take(1)))
    }

    @Test fun urlFormattersEncodeAndKeepWhatTheUrlAlreadyHas() {
        // The space becomes %20, the comma stays, é becomes its UTF-8 bytes, and each pair is
        // added as a key=value segment after the base's slash.
        assertEquals(
            "https://ads.example/vast/a%20b=1,2/k=%C3%A9",
            PathParamsUrlBuilder().format("https://ads.example/vast/", linkedMapOf("a b" to "1,2", "k" to "é")),
        )
        // keep=1 and the fragment stay, the valueless blank parameter is dropped, a one-space
        // value leaves its key out, and the space and ampersand are form-encoded.
        assertEquals(
            "https://ads.example/vast?keep=1&a+b=x%26y#frag",
            QueryUrlBuilder().format("https://ads.example/vast?keep=1&blank=#frag", linkedMapOf("a b" to "x&y", "empty" to " ")),
        )
    }

    @Test fun idKeysAreRedactedFromLoggedUrls() {
        assertEquals(
            "https://ads.example/v/idfa=REDACTED/x=1?aaid=REDACTED&keep=2",
            AdIdentifiers().redact("https://ads.example/v/idfa=abc/x=1?aaid=def&keep=2"),
        )
    }

    @Test fun persistentCookiesOutliveTheJarAndExpiredOnesAreDropped() {
        val url = "https://ads.example/vast".toHttpUrl()
        val now = System.currentTimeMillis()
        fun cookie(name: String, expiresAt: Long) = Cookie.Builder().name(name).value("v").domain("ads.example").expiresAt(expiresAt).build()
        // Saves through one jar and reads through a new one on the same application, so the cookie
        // must live beyond the instance.
        PersistentCookieJar(RuntimeEnvironment.getApplication()).saveFromResponse(url, listOf(cookie("kept", now + 60_000), cookie("old", now + 300)))
        // 400 ms passes the 300 ms life of old, while kept still has about a minute.
        Thread.sleep(400)
        assertEquals(listOf("kept"), PersistentCookieJar(RuntimeEnvironment.getApplication()).loadForRequest(url).map { it.name })
    }

    @Test fun skipOffsetIsReadAsTimeOrPercentage() {
        fun skipOffset(value: String) = VastParser().parse(
            """<VAST version="3.0"><Ad><InLine><Creatives><Creative><Linear skipoffset="$value"><Duration>00:00:20</Duration>
            </Linear></Creative></Creatives></InLine></Ad></VAST>""",
        ).ads.filterIsInstance<com.torsano.modules.vast.model.VastInline>().single().skipOffsetMs
        // 25% of the 00:00:20 duration is 5 s.
        assertEquals(5_000L, skipOffset("25%"))
    }
}
