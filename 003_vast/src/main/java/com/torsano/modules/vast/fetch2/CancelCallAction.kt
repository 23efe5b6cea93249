/*
 * Cancels the given OkHttp call when invoked, swallowing any exception that cancel throws.
 */
package com.torsano.modules.vast.fetch2

import okhttp3.Call

class CancelCallAction(
  fetcher: HttpUrlFetcher,
  private val call: Call,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    runCatching { call.cancel() }
  }
}
