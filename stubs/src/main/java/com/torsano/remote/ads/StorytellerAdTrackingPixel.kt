// Stand-in for the host SDK's tracking pixel: a URL the host fires when the event happens.
package com.torsano.remote.ads

import com.torsano.domain.entities.StorytellerUserActivity.EventType

data class StorytellerAdTrackingPixel(val eventType: EventType, val url: String)
