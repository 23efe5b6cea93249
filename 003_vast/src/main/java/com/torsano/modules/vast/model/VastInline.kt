/*
 * An inline ad, holding its creative details, media files, clicks, icons, captions and tracking,
 * and supplying AdItem's sequence and errorUrls.
 */
package com.torsano.modules.vast.model

import kotlin.time.Duration

data class VastInline(
    val id: String,
    override val sequence: Int?,
    val adSystem: String?,
    val adTitle: String?,
    val advertiser: String?,
    val pricing: VastPricing?,
    val survey: String?,
    val duration: Duration,
    val skipOffsetMs: Long?,
    val mediaFiles: List<VastMediaFile>,
    val clickThrough: String?,
    val clickTracking: List<String>,
    val customClicks: List<String>,
    val icons: List<VastIcon>,
    val closedCaptionFiles: List<VastClosedCaptionFile>,
    val impressions: List<String>,
    val trackingEvents: List<VastTrackingEvent>,
    override val errorUrls: List<String>,
    val extensions: List<VastExtension>,
) : AdItem()
