/*
 * A tracking event type paired with its URL and an optional offset string.
 */
package com.torsano.modules.vast.model

data class VastTrackingEvent(val event: TrackingEventType, val url: String, val offset: String?)
