// Stand-in for the host SDK's ad request description: a stories or a clips request.
package com.torsano.domain.ads.entities

sealed class StorytellerAdRequestInfo {
    abstract val categories: List<String>

    data class StoriesAdRequestInfo(val storyId: String = "", override val categories: List<String> = emptyList()) : StorytellerAdRequestInfo()
    data class ClipsAdRequestInfo(val collection: String = "", override val categories: List<String> = emptyList()) : StorytellerAdRequestInfo()

    /** The host's own targeting pairs for Google Ad Manager. */
    fun toGamKeyValuePairs(apiKey: String): Map<String, String> = buildMap {
        put("stApiKey", apiKey)
        when (val info = this@StorytellerAdRequestInfo) {
            is StoriesAdRequestInfo -> put("stStoryId", info.storyId)
            is ClipsAdRequestInfo -> put("stCollection", info.collection)
        }
        if (categories.isNotEmpty()) put("stCategories", categories.joinToString(","))
    }
}
