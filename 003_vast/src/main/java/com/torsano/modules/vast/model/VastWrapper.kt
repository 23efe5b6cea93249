/*
 * A wrapper ad that points to a further VAST tag, with its flags, tracking, icons and extensions,
 * and supplies AdItem's sequence and errorUrls.
 */
package com.torsano.modules.vast.model

data class VastWrapper(
    val id: String,
    override val sequence: Int?,
    val vastAdTagUri: String,
    val followAdditionalWrappers: Boolean,
    val allowMultipleAds: Boolean,
    val fallbackOnNoAd: Boolean,
    val impressions: List<String>,
    val trackingEvents: List<VastTrackingEvent>,
    val icons: List<VastIcon>,
    override val errorUrls: List<String>,
    val extensions: List<VastExtension>,
) : AdItem()
