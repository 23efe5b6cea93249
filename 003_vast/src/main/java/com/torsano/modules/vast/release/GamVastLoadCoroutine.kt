/*
 * Runs one GAM VAST ad load through the module's ads manager. load marks completion once loadAd
 * returns or throws, then calls onSuccess or onFailure on the main thread. Failures inside the
 * returned Result go through onFailure, while exceptions thrown by loadAd are rethrown instead.
 */
package com.torsano.modules.vast.release

import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.vast.StorytellerGamVastModule
import com.torsano.modules.vast.fetch.VastModuleConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GamVastLoadCoroutine(
    private val module: StorytellerGamVastModule,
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
            // Completion is marked before rethrowing, so a waiter on it is not left suspended when
            // loadAd throws or the coroutine is cancelled.
            completion.complete(Unit)
            throw throwable
        }

        // Completion is signalled before the switch to the main thread, so a waiter may resume
        // before either callback runs.
        completion.complete(Unit)
        withContext(Dispatchers.Main) {
            result.onSuccess { onSuccess(it) }
            result.onFailure {
                // A null message falls back to the class name; an IllegalStateException without
                // message gives "GAM VAST: IllegalStateException".
                onFailure(
                    module.vastLoadError(
                        "GAM VAST: ${it.message ?: it.javaClass.simpleName}",
                    ),
                )
            }
        }
    }
}
