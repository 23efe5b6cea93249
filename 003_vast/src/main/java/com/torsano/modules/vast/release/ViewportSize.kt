package com.torsano.modules.vast.release

/**
 * A viewport size in pixels, sent as the `vw` and `vh` VAST parameters.
 */
internal data class ViewportSize(val width: Int, val height: Int)
