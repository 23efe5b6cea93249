/*
 * Turns a resolved VAST ad and the media file picked for playback into a single StorytellerAd
 * video ad. Icons from the resolved ad's accumulated list and the inline ad are merged into
 * overlays. Impressions, tracking events and inline click URLs become tracking pixels keyed by
 * Storyteller activity types. Tracking events with no such type are kept instead as raw URL lists
 * in the response info. Blank strings are dropped or turned into null throughout, and the mapper
 * holds no state between calls.
 */
package com.torsano.modules.vast.mapping

import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerAdAction
import com.torsano.domain.entities.ads.StorytellerAdIconOverlay
import com.torsano.domain.entities.ads.StorytellerAdPricing
import com.torsano.domain.entities.ads.StorytellerAdResponseInfo
import com.torsano.modules.vast.fetch2.ResolvedAd
import com.torsano.modules.vast.model.VastMediaFile
import com.torsano.modules.vast.model.TrackingEventType
import com.torsano.remote.ads.StorytellerAdTrackingPixel
import java.util.UUID
import kotlin.math.roundToInt

internal class VastAdMapper : AdMapper {

    override fun createAd(
        resolved: ResolvedAd,
        selectedMedia: VastMediaFile,
    ): StorytellerAd {
        val inline = resolved.inline
        // Accumulated icons come before the inline ones, and duplicates are not removed. An icon
        // without a non-blank static resource is dropped. Zero or negative sizes and durations
        // become null, and so do negative offsets, so an offset of 0 is kept but a duration of 0
        // is not.
        val iconOverlays = (resolved.accumulatedIcons + inline.icons).mapNotNull { icon ->
            val imageUrl = icon.staticResource.nullIfBlank() ?: return@mapNotNull null
            StorytellerAdIconOverlay(
                program = icon.program.nullIfBlank(),
                imageUrl = imageUrl,
                width = icon.width?.takeIf { it > 0 },
                height = icon.height?.takeIf { it > 0 },
                xPosition = icon.xPosition.nullIfBlank(),
                yPosition = icon.yPosition.nullIfBlank(),
                offsetMs = icon.offsetMs?.takeIf { it >= 0L },
                durationMs = icon.durationMs?.takeIf { it > 0L },
                clickThrough = icon.clickThrough.nullIfBlank(),
                clickTrackingUrls = icon.clickTracking.filter { it.isNotBlank() },
                viewTrackingUrls = icon.viewTracking.filter { it.isNotBlank() },
            )
        }
        // Pixels are added in a fixed order: impressions, then accumulated tracking events, then
        // inline click tracking. Impressions share OPENED_AD with CREATIVE_VIEW and START, so one
        // ad can yield several pixels for the same activity type.
        val trackingPixels = buildList {
            resolved.accumulatedImpressions.forEach { impressionUrl ->
                if (impressionUrl.isNotBlank()) {
                    add(StorytellerAdTrackingPixel(StorytellerUserActivity.EventType.OPENED_AD, impressionUrl))
                }
            }
            resolved.accumulatedTrackingEvents.forEach { trackingEvent ->
                val eventType = when (trackingEvent.event) {
                    TrackingEventType.CREATIVE_VIEW,
                    TrackingEventType.START,
                        -> StorytellerUserActivity.EventType.OPENED_AD

                    TrackingEventType.FIRST_QUARTILE -> StorytellerUserActivity.EventType.AD_PAGE_FIRST_QUARTER
                    TrackingEventType.MIDPOINT -> StorytellerUserActivity.EventType.AD_PAGE_MID
                    TrackingEventType.THIRD_QUARTILE -> StorytellerUserActivity.EventType.AD_PAGE_THIRD
                    TrackingEventType.COMPLETE -> StorytellerUserActivity.EventType.AD_PAGE_COMPLETE
                    TrackingEventType.MUTE -> StorytellerUserActivity.EventType.MUTED_AD
                    TrackingEventType.UNMUTE -> StorytellerUserActivity.EventType.UNMUTED_AD
                    TrackingEventType.PAUSE -> StorytellerUserActivity.EventType.PAUSED_AD_PAGE
                    TrackingEventType.RESUME -> StorytellerUserActivity.EventType.RESUMED_AD_PAGE
                    TrackingEventType.SKIP -> StorytellerUserActivity.EventType.SKIPPED_AD
                    TrackingEventType.CLOSE -> StorytellerUserActivity.EventType.DISMISSED_AD
                    TrackingEventType.CLICK_TRACKING -> StorytellerUserActivity.EventType.AD_ACTION_BUTTON_TAPPED
                    TrackingEventType.REWIND -> null
                    TrackingEventType.PROGRESS -> null
                    TrackingEventType.OTHER_AD_INTERACTION -> null
                    TrackingEventType.UNKNOWN -> null
                } ?: return@forEach

                if (trackingEvent.url.isNotBlank()) {
                    add(StorytellerAdTrackingPixel(eventType, trackingEvent.url))
                }
            }
            // CLICK_TRACKING events above and these inline click URLs both become
            // AD_ACTION_BUTTON_TAPPED pixels, so the same URL appearing in both gets two pixels.
            inline.clickTracking.forEach { clickUrl ->
                if (clickUrl.isNotBlank()) {
                    add(
                        StorytellerAdTrackingPixel(
                            eventType = StorytellerUserActivity.EventType.AD_ACTION_BUTTON_TAPPED,
                            url = clickUrl,
                        ),
                    )
                }
            }
        }

        // An action exists only for a non-blank clickThrough. The label falls back to the
        // advertiser only when adTitle is null, so a blank title is still passed through as the
        // label.
        val action = inline.clickThrough
            ?.takeIf { it.isNotBlank() }
            ?.let { destination ->
                StorytellerAdAction.createWebAction(
                    destination = destination,
                    label = inline.adTitle ?: inline.advertiser,
                )
            }

        // Duration in seconds, rounded to the nearest whole second
        val duration = (inline.duration.inWholeMilliseconds / 1000.0).roundToInt()
        // The first extension with a non-null storytellerAdUi wins, and any later ones are
        // ignored.
        val uiExtension = inline.extensions.firstNotNullOfOrNull { extension -> extension.storytellerAdUi }

        return StorytellerAd.createVideoAd(
            adId = inline.id.ifBlank { UUID.randomUUID().toString() },
            advertiser = inline.advertiser,
            trackingPixels = trackingPixels,
            mediaUrl = selectedMedia.url,
            duration = duration,
            action = action,
            responseInfo = StorytellerAdResponseInfo(
                adapterId = "vast",
                adSystem = inline.adSystem.nullIfBlank(),
                pricing = inline.pricing?.let { pricing ->
                    StorytellerAdPricing(
                        model = pricing.model,
                        currency = pricing.currency,
                        value = pricing.value,
                    )
                },
                customClickUrls = inline.customClicks.filter { it.isNotBlank() },
                vastTrackingEvents = buildMap<String, MutableList<String>> {
                    // Only REWIND, PROGRESS, OTHER_AD_INTERACTION and UNKNOWN are kept here, under
                    // fixed string keys. URLs under the same key stay in arrival order and blank
                    // URLs are skipped. A key whose events all had blank URLs never appears in the
                    // map. For example, two PROGRESS events with URLs a and b give "progress" to
                    // [a, b].
                    resolved.accumulatedTrackingEvents.forEach { trackingEvent ->
                        val key = when (trackingEvent.event) {
                            TrackingEventType.REWIND -> "rewind"
                            TrackingEventType.PROGRESS -> "progress"
                            TrackingEventType.OTHER_AD_INTERACTION -> "otherAdInteraction"
                            TrackingEventType.UNKNOWN -> "unknown"
                            else -> return@forEach
                        }
                        if (trackingEvent.url.isBlank()) return@forEach
                        getOrPut(key) { mutableListOf() }.add(trackingEvent.url)
                    }
                },
                title = inline.adTitle.nullIfBlank(),
                callToActionText = uiExtension?.ctaText.nullIfBlank(),
                advertiserCardName = uiExtension?.advertiserName.nullIfBlank(),
                skipOffsetMs = inline.skipOffsetMs,
            ),
            mediaWidth = selectedMedia.width,
            mediaHeight = selectedMedia.height,
            iconOverlays = iconOverlays,
        )
    }
}

/**
 * Null, empty and whitespace-only strings become null, and any other string is returned unchanged.
 */
private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }
