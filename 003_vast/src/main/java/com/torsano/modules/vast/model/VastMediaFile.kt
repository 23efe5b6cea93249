/*
 * One playable media file: a required URL plus optional format, bitrate, size, delivery and codec.
 */
package com.torsano.modules.vast.model

data class VastMediaFile(
    val url: String,
    val mimeType: String?,
    val bitrate: Int?,
    val width: Int?,
    val height: Int?,
    val delivery: Delivery?,
    val codec: String?,
)
