/*
 * Loads one plain VAST ad through the module's ads manager and hands the Result to the callbacks
 * on the main thread. Completion is marked on both paths: after loadAd returns, and before any
 * exception from loadAd is rethrown. A Result failure is turned into a StorytellerAdLoadError by
 * module.vastLoadError and passed to onFailure.
 */
package com.torsano.modules.vast.release

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.vast.StorytellerVastModule
import com.torsano.modules.vast.fetch.VastModuleConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VastLoadCoroutine(
    private val module: StorytellerVastModule,
    private val adContext: AdContext,
    private val slot: AdSlot,
    private val adRequestInfo: StorytellerAdRequestInfo,
    private val loadOptions: VastModuleConfig,
    private val completion: CompletableDeferred<Unit>,
    private val onSuccess: (StorytellerAd) -> Unit,
    private val onFailure: (StorytellerAdLoadError) -> Unit,
) {
    suspend fun load() {
        val result = try {
            module.vastAdsManager.loadAd(
                context = adContext,
                adSlot = slot,
                adRequestInfo = adRequestInfo,
                vastConfig = loadOptions,
            )
        } catch (throwable: Throwable) {
            // Without this, anything awaiting completion would hang when loadAd throws, including
            // on cancellation.
            completion.complete(Unit)
            throw throwable
        }

        // The deferred resolves before the callbacks are posted, so its waiter is not ordered
        // after them.
        completion.complete(Unit)
        withContext(Dispatchers.Main) {
            result.onSuccess { onSuccess(it) }
            result.onFailure {
                // The message falls back to the exception's simple class name, e.g. a message-less
                // IOException yields "VAST: IOException".
                onFailure(
                    module.vastLoadError(
                        "VAST: ${it.message ?: it.javaClass.simpleName}",
                    ),
                )
            }
        }
    }
}
