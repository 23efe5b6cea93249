package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.error.HttpError
import com.torsano.modules.vast.error.InvalidScheme
import com.torsano.modules.vast.error.NetworkError
import com.torsano.modules.vast.error.VastException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * OkHttp [Callback] that bridges HTTP responses into a Kotlin [kotlinx.coroutines.CancellableContinuation].
 *
 * Resumes the continuation with:
 * - the response body as a string (empty if there is no body) on success
 * - [com.torsano.modules.vast.error.VastException] wrapping one of:
 *   - [com.torsano.modules.vast.error.NetworkError] for I/O failures
 *   - [com.torsano.modules.vast.error.InvalidScheme] for non-HTTPS responses
 *   - [com.torsano.modules.vast.error.HttpError] for non-2xx responses
 *
 * The [disposeAction] is always invoked to clean up the `invokeOnCompletion` handler
 * registered by [HttpUrlFetcher], regardless of success or failure path.
 *
 * @param disposeAction Cleans up the job completion handler to prevent leaks.
 * @param fetcher The fetcher that issued the call.
 * @param continuation The coroutine continuation to resume with the result.
 * @param url Original fetched URL, used in error messages.
 */
class UrlFetchCallback(
  private val disposeAction: DisposeHandleAction,
  private val fetcher: HttpUrlFetcher,
  private val continuation: CancellableContinuation<String>,
  private val url: String
) : Callback {

  /**
   * Called when a network-level failure (I/O error, DNS failure, timeout) occurs.
   *
   * Wraps the [IOException] in a [com.torsano.modules.vast.error.NetworkError]
   * and resumes the continuation with the typed VAST exception.
   */
  override fun onFailure(call: Call, e: IOException) {
    // The parent-job completion handler is removed before resuming, so it does not stay registered
    // after this call has ended.
    disposeAction.invoke()
    // The continuation is no longer active once the coroutine is cancelled, so a late failure is
    // dropped instead of delivered.
    if (continuation.isActive) {
      continuation.resumeWithException(VastException(NetworkError(e)))
    }
  }

  /**
   * Called when the server returns an HTTP response (including error codes).
   *
   * Validation order:
   * 1. Response URL must use HTTPS — otherwise [com.torsano.modules.vast.error.InvalidScheme]
   * 2. HTTP status must be 2xx — otherwise [com.torsano.modules.vast.error.HttpError]
   * 3. Response body must be readable — otherwise [com.torsano.modules.vast.error.NetworkError]
   */
  override fun onResponse(call: Call, response: Response) {
    // `use` closes the response on every path, including the early returns below.
    response.use { res ->
      val resolvedUrl = res.request.url

      // `res.request` is the request that produced this response, so a redirect to plain HTTP is
      // rejected even if the original URL was HTTPS.
      if (!resolvedUrl.isHttps) {
        disposeAction.invoke()
        if (continuation.isActive) {
          continuation.resumeWithException(VastException(InvalidScheme(resolvedUrl.toString())))
        }
        return
      }

      if (!res.isSuccessful) {
        disposeAction.invoke()
        if (continuation.isActive) {
          // This reports the original `url`, not the redirected one.
          continuation.resumeWithException(VastException(HttpError(res.code, url)))
        }
        return
      }

      // A missing body gives "", and a read error from `string()` is caught and reported as
      // NetworkError.
      val result = runCatching { res.body?.string().orEmpty() }
      result.onFailure { error ->
        disposeAction.invoke()
        if (continuation.isActive) {
          continuation.resumeWithException(VastException(NetworkError(error)))
        }
      }.onSuccess { xml ->
        disposeAction.invoke()
        if (continuation.isActive) continuation.resume(xml)
      }
    }
  }
}
