package com.torsano.modules.vast.fetch2

/**
 * A VAST error URL waiting to be fired. Any `[ERRORCODE]` macro in [url] is replaced with
 * [errorCode] when the error is fired by [DeferredErrorDispatcher.flush].
 *
 * @param url error URL, possibly still containing the `[ERRORCODE]` macro.
 * @param errorCode numeric VAST error code substituted into [url].
 * @param owningModule opaque identifier of the module that queued this error.
 */
internal data class DeferredError(
    val url: String,
    val errorCode: Int,
    val owningModule: Any?,
)
