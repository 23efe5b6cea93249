package com.torsano.modules.vast.data.network

/**
 * Queues error tracking URLs per ad slot for later dispatch.
 */
interface DeferredErrorDispatcher {
    /**
     * [owningModule] defaults to null, so callers may omit it.
     */
    fun queue(slotId: String, errorUrls: List<String>, errorCode: Int, owningModule: Any? = null)

    /**
     * Fires the URLs queued under [requestKey], with `[ERRORCODE]` filled, and forgets them.
     */
    suspend fun flush(requestKey: String)
}
