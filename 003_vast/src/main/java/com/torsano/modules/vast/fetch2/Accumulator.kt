package com.torsano.modules.vast.fetch2

/**
 * Data inherited from enclosing wrappers; each wrapper level builds a fresh copy instead of
 * changing this one.
 */
data class Accumulator(
    val impressions: List<String>,
    val trackingEvents: List<TrackingEvent>,
    val errorUrls: List<String>,
    val icons: List<Icon>,
) {
    companion object {
        val EMPTY = Accumulator(emptyList(), emptyList(), emptyList(), emptyList())
    }
}
