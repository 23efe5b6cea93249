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
    val adUnitId: String? = null,
    val adSourceName: String? = null,
    val adSourceId: String? = null,
    val adSourceInstanceName: String? = null,
    val adSourceInstanceId: String? = null,
    val adLatencyMillis: Long? = null,
    val mediationGroupName: String? = null,
    val mediationABTestName: String? = null,
    val mediationABTestVariant: String? = null,
    val gamRequestId: String? = null,
)
