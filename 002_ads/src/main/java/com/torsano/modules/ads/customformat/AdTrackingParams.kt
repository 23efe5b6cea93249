/*
 * Builds the key-value pairs sent with an ad request, using the request info and current API key
 * when ad tracking is enabled and an empty map otherwise.
 */
package com.torsano.modules.ads.customformat

import com.torsano.Storyteller
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.modules.ads.logger.DelegatingLogger

class AdTrackingParams {
    fun buildTrackingParams(adRequestInfo: StorytellerAdRequestInfo): Map<String, String> {
        val trackingParams =
            if (Storyteller.eventTrackingOptions.enableAdTracking) {
                adRequestInfo.toGamKeyValuePairs(Storyteller.currentApiKey)
            } else {
                emptyMap()
            }
        // The empty map is logged too, so disabled tracking still shows up in the logs.
        DelegatingLogger.info(
            "isAdTackingEnabled: ${Storyteller.eventTrackingOptions.enableAdTracking} -- added tracking params: $trackingParams",
        )
        return trackingParams
    }
}
