// Stand-in for the host SDK's ad load error type.
package com.torsano.domain.ads.entities

import com.torsano.domain.entities.ads.StorytellerAdResponseInfo

data class StorytellerAdLoadError(
    val code: Int = -1,
    val domain: String = "",
    val message: String,
    val responseInfo: StorytellerAdResponseInfo? = null,
)
