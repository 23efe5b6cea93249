/*
 * Icon overlay data: size, position, timing in milliseconds, resource variants, and click and view
 * tracking URLs.
 */
package com.torsano.modules.vast.model

data class VastIcon(
    val program: String?,
    val width: Int?,
    val height: Int?,
    val xPosition: String?,
    val yPosition: String?,
    val durationMs: Long?,
    val offsetMs: Long?,
    val staticResource: String?,
    val iframeResource: String?,
    val htmlResource: String?,
    val clickThrough: String?,
    val clickTracking: List<String>,
    val viewTracking: List<String>,
)
