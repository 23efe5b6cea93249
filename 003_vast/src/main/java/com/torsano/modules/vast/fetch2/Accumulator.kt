/*
 * Immutable lists of impressions, tracking events, error URLs and icons collected along a wrapper
 * chain; EMPTY holds four empty lists.
 */
package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.model.VastIcon
import com.torsano.modules.vast.model.VastTrackingEvent

data class Accumulator(
    val impressions: List<String>,
    val trackingEvents: List<VastTrackingEvent>,
    val errorUrls: List<String>,
    val icons: List<VastIcon>,
) {
    companion object {
        val EMPTY = Accumulator(emptyList(), emptyList(), emptyList(), emptyList())
    }
}
