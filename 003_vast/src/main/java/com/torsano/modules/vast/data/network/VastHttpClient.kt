package com.torsano.modules.vast.data.network

import kotlinx.coroutines.CompletableJob

/**
 * HTTP client abstraction for VAST document fetching.
 */
interface VastHttpClient {
    /**
     * Fetch the resource at [url].
     *
     * @param url  The URL to fetch.
     * @param parentJob  Optional job the request is bound to.
     */
    suspend fun fetch(
        url: String,
        parentJob: CompletableJob? = null,
    ): String
}
