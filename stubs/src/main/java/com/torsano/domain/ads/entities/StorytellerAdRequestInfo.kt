// Stand-in for the host SDK's ad request description: a stories or a clips request.
package com.torsano.domain.ads.entities

sealed class StorytellerAdRequestInfo {
    data class StoriesAdRequestInfo(val storyId: String = "", val categories: List<String> = emptyList()) : StorytellerAdRequestInfo()
    data class ClipsAdRequestInfo(val collection: String = "", val categories: List<String> = emptyList()) : StorytellerAdRequestInfo()
}
