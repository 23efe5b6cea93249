package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.model.VastIcon
import com.torsano.modules.vast.model.VastInline
import com.torsano.modules.vast.model.VastTrackingEvent

/**
 * One resolved VAST ad after wrapper-chain traversal. Impressions, tracking
 * events, error URLs and icons accumulate through the wrapper chain.
 */
internal data class ResolvedAd(
    val inline: VastInline,
    val accumulatedImpressions: List<String>,
    val accumulatedTrackingEvents: List<VastTrackingEvent>,
    val accumulatedErrorUrls: List<String>,
    val accumulatedIcons: List<VastIcon>,
    val wrapperDepth: Int,
)
