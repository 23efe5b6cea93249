/*
 * Holds the endpoint, the URL format and a function that builds the request parameter map for each
 * loadAd call.
 */
package com.torsano.modules.vast.fetch

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.modules.vast.UrlFormat

data class VastModuleConfig(
    val baseUrl: String,
    val requestParameters: (AdContext, AdSlot, StorytellerAdRequestInfo) -> Map<String, String>,
    val urlFormat: UrlFormat,
)
