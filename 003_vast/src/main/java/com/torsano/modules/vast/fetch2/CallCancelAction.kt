/*
 * Cancels the given OkHttp call when invoked. The error argument is ignored, and any exception
 * thrown by cancel is swallowed.
 */
package com.torsano.modules.vast.fetch2

import okhttp3.Call

internal class CallCancelAction(fetcher: HttpUrlFetcher, private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        runCatching { call.cancel() }
    }
}
