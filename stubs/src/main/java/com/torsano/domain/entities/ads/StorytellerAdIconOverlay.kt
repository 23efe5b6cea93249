// Stand-in for the host SDK's icon overlay (a VAST icon shown over a video ad).
package com.torsano.domain.entities.ads

data class StorytellerAdIconOverlay(
    val program: String?,
    val imageUrl: String,
    val width: Int?,
    val height: Int?,
    val xPosition: String?,
    val yPosition: String?,
    val offsetMs: Long?,
    val durationMs: Long?,
    val clickThrough: String?,
    val clickTrackingUrls: List<String>,
    val viewTrackingUrls: List<String>,
)
