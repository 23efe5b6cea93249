// Stand-in for the host SDK's custom native format template ids.
package com.torsano.domain.ads.entities

data class StorytellerCustomNativeTemplateIds(val stories: String? = null, val clips: String? = null)
