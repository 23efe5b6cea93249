package com.torsano.modules.vast.fetch2

import java.util.concurrent.ConcurrentHashMap
import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-backed [DeferredErrorDispatcher]. Fire-and-forget — a failed error request is ignored.
 *
 * [flush] consumes (removes) only the entries queued under the given key before firing them.
 */
class DeferredErrorDispatcherImpl(
    private val okHttp: OkHttpClient,
) : StorytellerVastErrorCallbackDispatcher {

    internal val pendingErrors = ConcurrentHashMap<String, MutableList<DeferredError>>()

    override fun queue(requestKey: String, errorUrls: List<String>, errorCode: Int, owningModule: Any?) {
        // compute runs atomically for the key, so racing callers share one list, and a flush that
        // removes the list either takes these URLs with it or leaves them under a new list.
        pendingErrors.compute(requestKey) { _, queued ->
            val entries = queued ?: mutableListOf()
            entries.addAll(
                errorUrls.map { macro ->
                    DeferredError(
                        url = macro,
                        errorCode = errorCode,
                        owningModule = owningModule,
                    )
                },
            )
            entries
        }
    }

    override suspend fun flush(requestKey: String) {
        // Removing the entry first means a repeat flush for the same key fires nothing twice; the
        // copy is taken under the list's lock.
        val toFire = pendingErrors.remove(requestKey)?.let { synchronized(it) { it.toList() } } ?: return
        if (toFire.isEmpty()) return
        withContext(Dispatchers.IO) {
            toFire.forEach { entry ->
                val url = entry.url.replace("[ERRORCODE]", entry.errorCode.toString())
                // A failing URL is skipped so the rest still fire; closing releases the response.
                runCatching {
                    okHttp.newCall(Request.Builder().url(url).get().build())
                        .execute()
                        .close()
                }
            }
        }
    }

    private companion object
}
