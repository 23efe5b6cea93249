// The example host: does the host SDK's part for each ad module under Robolectric, against local
// stand-ins only. Start it with `mvn -q test-compile exec:java` (see README.md).
package com.torsano.example

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd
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

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stories = StorytellerAdRequestInfo.StoriesAdRequestInfo(storyId = "story-1", categories = listOf("sports"))

    @Test
    fun run() {
        VastStandInServer(File("example/vast"), echo = true).use { server ->
            runVast(server)
        }
    }

    private fun runVast(server: VastStandInServer) {
        val vast = StorytellerVastModule.getInstance(app, "example", true)
        for ((file, format) in listOf("inline" to UrlFormat.PathSegment, "wrapper" to UrlFormat.QueryString, "no-ad" to UrlFormat.PathSegment, "malformed" to UrlFormat.PathSegment)) {
            println("\n== StorytellerVastModule: $file.xml as $format")
            vast.init("${server.baseUrl}/$file", { mapOf("channel" to "sports", "us_privacy" to "1YNN") }, format)
            requestAndRelease(vast, vast.diagnostics(), "vast-$file")
        }
        println("\n== StorytellerVastModule: getAd without a slot, and the bottom banner")
        vast.getAd(AdContext(app), stories, {}, {}, { println("  onError: ${it.message}") })
        vast.getBottomBannerAd(AdContext(app), stories, {}, { println("  onError: ${it.message}") })

        println("\n== StorytellerGamVastModule: inline.xml through the GAM VAST endpoint setting")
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

    private fun requestAndRelease(module: StorytellerModule, diagnostics: SharedFlow<VastObservabilityEvent>, slotId: String) {
        val events = mutableListOf<VastObservabilityEvent>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { diagnostics.collect { events += it } }
        val playhead = MutableSharedFlow<Unit>(replay = 1)
        val slot = AdSlot(slotId, onIntendedPlayheadReached = playhead)
        var outcome: Any? = null
        module.getAd(AdContext(app), slot, stories, { outcome = it; slot.filledByModule = module }, {}, { outcome = it })
        runMainLooperUntil { outcome != null }
        when (val result = outcome) {
            is StorytellerAd -> printAd(result)
            is StorytellerAdLoadError -> println("  onError: ${result.message}")
        }
        events.forEach { println("  diagnostics: $it") }
        println("  releasing the slot (playhead reached)")
        playhead.tryEmit(Unit)
        Thread.sleep(300)
        collector.cancel()
    }

    private fun printAd(ad: StorytellerAd) {
        println("  ad ${ad.id}: ${ad.mediaUrl} (${ad.duration} s, ${ad.mediaWidth}x${ad.mediaHeight}) by ${ad.advertiser}")
        ad.trackingPixels.groupBy { it.eventType }.forEach { (type, pixels) -> println("    $type -> ${pixels.map { it.url }}") }
        ad.iconOverlays.forEach { println("    icon ${it.program} ${it.imageUrl} ${it.width}x${it.height} at ${it.xPosition}/${it.yPosition}") }
        println("    action ${ad.action}")
    }
}
