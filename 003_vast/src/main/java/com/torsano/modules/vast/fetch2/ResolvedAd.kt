package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.model.VastInline

/**
 * One resolved VAST ad after wrapper-chain traversal. Impressions, tracking
 * events, error URLs and icons accumulate through the wrapper chain.
 */
internal data class ResolvedAd(
    val inline: VastInline,
    val accumulatedImpressions: List<VastEvent<Impression>>,
    val accumulatedTrackingEvents: List<VastEvent<Tracking>>,
    val accumulatedErrorUrls: List<VastUrlEvent>,
    val accumulatedIcons: List<VastIcon>,
    val wrapperDepth: Int,
)
