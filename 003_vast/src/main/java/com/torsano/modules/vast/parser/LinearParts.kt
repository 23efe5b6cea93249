/*
 * Holds the pieces of a linear creative as one immutable value: duration, skip offset in
 * milliseconds, media files, tracking events, click URLs, icons and captions.
 */
package com.torsano.modules.vast.parser

import com.torsano.modules.vast.model.VastClosedCaptionFile
import com.torsano.modules.vast.model.VastIcon
import com.torsano.modules.vast.model.VastMediaFile
import com.torsano.modules.vast.model.VastTrackingEvent
import kotlin.time.Duration

internal data class LinearParts(
    val duration: Duration,
    val skipOffsetMs: Long?,
    val mediaFiles: List<VastMediaFile>,
    val trackingEvents: List<VastTrackingEvent>,
    val clickThrough: String?,
    val clickTracking: List<String>,
    val customClicks: List<String>,
    val icons: List<VastIcon>,
    val captions: List<VastClosedCaptionFile>,
) {
    companion object {
        /**
         * EMPTY has zero duration, no skip offset and no click-through, and every list in it is
         * empty. Data-class equality compares by value, so a parsed result with the same contents
         * equals EMPTY.
         */
        val EMPTY = LinearParts(Duration.ZERO, null, emptyList(), emptyList(), null, emptyList(), emptyList(), emptyList(), emptyList())
    }
}
