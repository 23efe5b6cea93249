/*
 * Builds an Ad Manager request for a banner, loads it into the given ad view, and hands the result
 * to onAdLoaded wrapped as a StorytellerAd. The request is built from the current key-value
 * targeting, either directly with a builder hook or through buildRequest with the caller's
 * loadBlock under the given job. The loaded ad is keyed by its response id in the shared
 * events.flows map so player actions can be routed to it. That entry is removed again, and the
 * view destroyed, when the ad's onClose runs.
 */
package com.torsano.modules.ads.loader

import android.view.View
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerStandardAd.BannerStandardAd
import com.torsano.modules.ads.StorytellerAdRequestEnrichmentCompletion
import com.torsano.modules.ads.admob.AdRequests
import com.torsano.modules.ads.banner.buildRequest
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.modules.ads.registry.RegistryMap
import com.torsano.modules.ads.mappers.toPaidEvent
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.UUID
import java.util.concurrent.CancellationException

internal class BannerAdLoader(
  private val keyValuePairsProvider: () -> Map<String, String>,
  private val publisherProvidedIdProvider: () -> String?,
  private val loadBlock: ((AdManagerAdRequest.Builder, StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>) -> Unit)?,
  private val configureAdRequestBuilder: (AdManagerAdRequest.Builder) -> Unit,
  private val job: CompletableJob,
  private val adView: AdManagerAdView,
  private val adUnitId: String,
  private val adSource: String,
  private val onAdLoaded: (StorytellerAd) -> Unit,
  private val events: RegistryMap
) {

  /**
   * Both providers are read at call time, so each load uses the targeting and publisher-provided id
   * current at that moment.
   */
  suspend fun load() {
    val keyValuePairs = keyValuePairsProvider()
    val publisherProvidedId = publisherProvidedIdProvider()

    // Without a loadBlock, targeting is applied first and configureAdRequestBuilder runs
    // afterwards, so the hook sees the targeted builder and can change it.
    val request: AdManagerAdRequest = if (loadBlock == null) {
      AdRequests.buildRequest(keyValuePairs, publisherProvidedId, configureAdRequestBuilder)
    } else {
      try {
        buildRequest(
          keyValuePairs,
          publisherProvidedId,
          job,
          loadBlock
        )
      } catch (cancellation: CancellationException) {
        // The view is destroyed before the cancellation is rethrown, so a cancelled build never
        // leaves a live view behind and the caller still sees the cancellation.
        adView.destroy()
        throw cancellation
      }
    };

    // The job can finish or be cancelled while the request is being built; in that case the view
    // is destroyed and onAdLoaded is never called.
    if (loadBlock != null && !job.isActive) {
      adView.destroy()
      return
    }

    adView.loadAd(request)

    val internalId = UUID.randomUUID().toString()
    val googleAdId = adView.responseInfo?.responseId

    // With one extra slot and DROP_OLDEST, emitting never suspends; a new action replaces an
    // unread one. There is no replay, so a late collector misses earlier actions.
    val eventFlow = MutableSharedFlow<StorytellerPlayerAction>(
      extraBufferCapacity = 1,
      onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    if (googleAdId != null) {
      // The flow is registered only when a response id exists; with a null id the ad still loads
      // but receives nothing through events.flows.
      events.entries[googleAdId] = eventFlow
    }

    val ad = BannerStandardAd(
      id = internalId,
      view = adView,
      playerActionFlow = eventFlow.asSharedFlow(),
      pollPlayerAction = { action ->
        handlePlayerAction(events, adView, action)
      },
      hasVideo = adView.videoController.hasVideoContent(),
      disposer = {
        disposeAd(googleAdId, adView, events, eventFlow)
      }
    )

    // The paid-event mapping uses the constructor's adUnitId.
    adView.setOnPaidEventListener { dispatchPaidEvent(ad, this.adUnitId, it) }

    val storyTellerAd = StorytellerAd.createBannerAd(internalId, ad, googleAdId, AdResponseMapper.toAdResponseInfo(this.adUnitId, adView.responseInfo, adSource))

    onAdLoaded.invoke(storyTellerAd)
  }

  companion object {
    private fun dispatchPaidEvent(
      ad: BannerStandardAd,
      adUnitId: String,
      adValue: AdValue
    ) {
      ad.onPaidEvent?.invoke(adValue.toPaidEvent(adUnitId))
    }

    private fun disposeAd(googleId: String?, publisherAdView: AdManagerAdView, events: RegistryMap, eventFlow: MutableSharedFlow<StorytellerPlayerAction>) {
      if (googleId != null) {
        // Two-argument remove deletes the entry only if it still maps to this ad's flow, so a
        // later ad registered under the same id is kept.
        events.entries.remove(googleId, eventFlow)
      }
      publisherAdView.destroy()
    }

    /**
     * Actions other than these four are ignored. Restart resumes the view and makes it visible and
     * enabled. Finished pauses it and sets it to GONE, so it also stops taking layout space.
     */
    private fun handlePlayerAction(events: RegistryMap, adView: AdManagerAdView, action: StorytellerPlayerAction) {
      if (action == StorytellerPlayerAction.Play) {
        adView.resume()
        return
      }
      if (action is StorytellerPlayerAction.Pause) {
        adView.pause()
        return
      }
      if (action is StorytellerPlayerAction.Restart) {
        adView.resume()
        adView.visibility = View.VISIBLE
        adView.isEnabled = true
        return
      }
      if (action is StorytellerPlayerAction.Finished) {
        adView.pause()
        adView.visibility = View.GONE
        adView.isEnabled = false
        return
      }
    }
  }
}

/** Loads a GAM banner into [adView] and registers its action flow in this registry. */
internal suspend fun RegistryMap.loadBannerAd(
  keyValuePairsProvider: () -> Map<String, String>,
  publisherProvidedIdProvider: () -> String?,
  loadBlock: ((AdManagerAdRequest.Builder, StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>) -> Unit)?,
  configureAdRequestBuilder: (AdManagerAdRequest.Builder) -> Unit,
  job: CompletableJob,
  adView: AdManagerAdView,
  adUnitId: String,
  adSource: String,
  onAdLoaded: (StorytellerAd) -> Unit,
) = BannerAdLoader(keyValuePairsProvider, publisherProvidedIdProvider, loadBlock, configureAdRequestBuilder, job, adView, adUnitId, adSource, onAdLoaded, this).load()
