package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.data.network.VastHttpClient
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP fetcher backed by OkHttp.
 *
 * Builds a GET request from the URL and enqueues it with a [UrlFetchCallback]
 * inside a [suspendCancellableCoroutine]. Cancellation is propagated to the underlying
 * OkHttp [Call] in two ways:
 *
 * 1. **Coroutine cancellation** — [kotlinx.coroutines.CancellableContinuation.invokeOnCancellation]
 * 2. **Parent job cancellation** — [invokeOnCompletion] on the supplied [CompletableJob]
 *
 * This dual cancellation ensures orphan HTTP calls are cleaned up when either the
 * calling coroutine is cancelled or the parent lifecycle ends.
 *
 * If [parentJob] is already completed at registration time, the call is immediately
 * cancelled and no completion handler is registered.
 *
 * @param okHttp The [OkHttpClient] used to issue requests.
 */
class HttpUrlFetcher(
  private val okHttp: OkHttpClient
) : UrlPolicy, VastHttpClient {

  /**
   * With a null `parentJob`, only coroutine cancellation cancels the call.
   */
  override suspend fun fetch(url: String, parentJob: CompletableJob?): String =
    suspendCancellableCoroutine { cont ->
      val request = Request.Builder()
        .url(url)
        .get()
        .build()

      val call = okHttp.newCall(request)

      cont.invokeOnCancellation(CallCancelAction(this, call))

      // The handle is kept so the callback can unregister it once the call ends.
      val handle = parentJob?.let { job ->
        if (!job.isCompleted) {
          job.invokeOnCompletion(CancelCallAction(this, call))
        } else {
          // The parent job has already ended, so the call is cancelled before it is enqueued and
          // the callback gets `onFailure` (NetworkError).
          runCatching { call.cancel() }
          null
        }
      }

      // Both cancellation hooks are registered before enqueueing, so no callback can run before
      // they are in place.
      call.enqueue(
        UrlFetchCallback(
          disposeAction = DisposeHandleAction(handle),
          fetcher = this,
          continuation = cont,
          url = url
        )
      )
    }

}
