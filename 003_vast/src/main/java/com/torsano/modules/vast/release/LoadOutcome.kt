package com.torsano.modules.vast.release

/**
 * How a slot's wait ended: its playhead reached the ad (the slot is released and its queued VAST
 * errors may fire), or it was cancelled first (they are dropped).
 */
internal enum class LoadOutcome {
    PlayheadReached,
    Cancelled,
}
