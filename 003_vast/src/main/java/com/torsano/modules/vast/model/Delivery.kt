package com.torsano.modules.vast.model

/**
 * A media file's VAST `delivery` attribute.
 */
enum class Delivery {
    PROGRESSIVE,
    STREAMING,
}
