/*
 * Drives StorytellerAdMobModule under Robolectric: the native ad first with one banner fallback,
 * banner priority, the 320x50 bottom banner and paid events, and key-values sent only while
 * tracking is on. Each module gets its own instance name, load pumps the main looper until success
 * or error, and the @After method restores the global tracking flag.
 */
package com.torsano.modules.ads

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.StandInAdService
import com.torsano.Storyteller
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo.StoriesAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerAdPaidEvent
import com.torsano.domain.entities.ads.StorytellerStandardAd
import com.torsano.example.runMainLooperUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorytellerAdMobModuleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val info = StoriesAdRequestInfo(storyId = "story-3")

    @After fun trackingBackOn() {
        Storyteller.eventTrackingOptions = Storyteller.StorytellerEventTrackingOptions(enableAdTracking = true)
    }

    /**
     * Without a banner unit, bannerAdUnit stays null, so the module has nothing to fall back on.
     */
    private fun module(native: String, banner: String? = null, priority: Boolean = false) =
        StorytellerAdMobModule.getInstance(app, "admob-${System.nanoTime()}", false).apply {
            init(nativeAdUnit = { native }, bannerAdUnit = banner?.let { unit -> { unit } }, bottomBannerAdUnit = { "ca-app/bottom-banner" }, enableBannerAdPriority = priority, keyValuePairs = { mapOf("section" to "sports") })
        }

    /**
     * The fifth callback records each fallback's message, so a test can check how many fallbacks
     * happened and why.
     */
    private fun load(module: StorytellerAdMobModule, fallbacks: MutableList<String> = mutableListOf(), context: AdContext = AdContext(app)): Any {
        var outcome: Any? = null
        module.getAd(context, AdSlot("slot"), info, { outcome = it }, { fallbacks += it.message }, { outcome = it })
        assertTrue(runMainLooperUntil { outcome != null })
        return outcome!!
    }

    /**
     * Fails with a ClassCastException unless the ad is a banner backed by an AdView.
     */
    private fun bannerView(ad: Any) = ((ad as StorytellerAd).standardAd as StorytellerStandardAd.BannerStandardAd).view as AdView

    /**
     * A no-fill native ad falls back once, with its no-fill message, to the banner unit. With
     * priority on, the banner is served even though the native unit fills. When both units give no
     * fill, the error names the banner unit, the last one tried.
     */
    @Test fun nativeFirstFallsBackToOneBannerAndBannerPriorityGoesFirst() {
        assertEquals(StorytellerAd.Type.NATIVE, (load(module("ca-app/native", "ca-app/banner")) as StorytellerAd).type)
        val fallbacks = mutableListOf<String>()
        val fallback = load(module("ca-app/nofill-native", "ca-app/banner"), fallbacks)
        assertEquals(listOf("No fill for ca-app/nofill-native."), fallbacks)
        assertEquals("ca-app/banner", bannerView(fallback).adUnitId)
        val prioritised = load(module("ca-app/native", "ca-app/banner", priority = true))
        assertEquals("ca-app/banner", bannerView(prioritised).adUnitId)
        val both = load(module("ca-app/nofill-native", "ca-app/nofill-banner"), mutableListOf()) as StorytellerAdLoadError
        assertEquals("No fill for ca-app/nofill-banner.", both.message)
    }

    /**
     * The bottom banner is 320x50 and reports paid events against the bottom banner unit. With
     * tracking off, the request carries no AdMob extras bundle at all.
     */
    @Test fun bottomBannerIs320x50AndKeyValuesGoOutAsNetworkExtrasOnlyWithTracking() {
        var outcome: Any? = null
        val paid = mutableListOf<StorytellerAdPaidEvent>()
        module("ca-app/native").getBottomBannerAd(AdContext(app), info, { ad -> outcome = ad; ad.standardAd!!.onPaidEvent = { paid += it } }, { outcome = it })
        assertTrue(runMainLooperUntil { outcome != null })
        assertEquals("320x50", bannerView(outcome!!).adSize.toString())
        assertTrue(runMainLooperUntil { paid.isNotEmpty() })
        assertEquals("ca-app/bottom-banner", paid.single().adUnitId)
        assertEquals("sports", StandInAdService.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("section"))
        Storyteller.eventTrackingOptions = Storyteller.StorytellerEventTrackingOptions(enableAdTracking = false)
        load(module("ca-app/native"))
        assertNull(StandInAdService.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    /**
     * Each check ends in onError with its own message before any ad is returned.
     */
    @Test fun inactiveContextAndMissingAdUnitEndInOnError() {
        val inactive = load(module("ca-app/native"), context = AdContext(app).apply { isActive = false }) as StorytellerAdLoadError
        assertEquals("Skipping AdMob ad request because AdContext is no longer active", inactive.message)
        val unset = StorytellerAdMobModule.getInstance(app, "unset-${System.nanoTime()}", false)
        assertEquals("AdMob ad unit id is not set", (load(unset) as StorytellerAdLoadError).message)
    }
}
