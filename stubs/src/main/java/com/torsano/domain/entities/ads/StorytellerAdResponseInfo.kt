// Stand-in for the host SDK's ad response info: where an ad came from.
package com.torsano.domain.entities.ads

data class StorytellerAdResponseInfo(
    val adType: String? = null,
    val mediationNetworkName: String? = null,
    val adapterId: String? = null,
    val adSystem: String? = null,
    val pricing: StorytellerAdPricing? = null,
    val customClickUrls: List<String> = emptyList(),
    val vastTrackingEvents: Map<String, List<String>> = emptyMap(),
    val title: String? = null,
    val callToActionText: String? = null,
    val advertiserCardName: String? = null,
    val skipOffsetMs: Long? = null,
)
