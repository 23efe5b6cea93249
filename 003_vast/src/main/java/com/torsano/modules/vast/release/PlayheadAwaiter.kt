/*
 * Suspends until the slot's onIntendedPlayheadReached flow emits once, then resolves the shared
 * deferred as PlayheadReached unless another outcome got there first.
 */
package com.torsano.modules.vast.release

import com.torsano.domain.ads.ports.AdSlot
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first

internal class PlayheadAwaiter(
    private val slot: AdSlot,
    private val completion: CompletableDeferred<LoadOutcome>,
) {
    suspend fun await() {
        slot.onIntendedPlayheadReached.first()
        completion.complete(LoadOutcome.PlayheadReached)
    }
}
