package com.torsano.modules.vast.model

/**
 * A VAST `Tracking` element's `event` attribute; any event not listed is [UNKNOWN].
 */
enum class TrackingEventType {
    CREATIVE_VIEW,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    MUTE,
    UNMUTE,
    PAUSE,
    RESUME,
    SKIP,
    CLOSE,
    CLICK_TRACKING,
    REWIND,
    PROGRESS,
    OTHER_AD_INTERACTION,
    UNKNOWN,
}
