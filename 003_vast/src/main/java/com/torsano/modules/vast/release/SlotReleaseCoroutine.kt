package com.torsano.modules.vast.release

import com.torsano.domain.ads.ports.AdSlot
import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.fetch2.DeferredErrorDispatcherImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Waits for the first [LoadOutcome] of [slot]. The outcome comes either from the slot's
 * cancellation signal or from a watcher launched in this scope. Depending on the outcome, the
 * errors pending for the slot are dispatched or dropped. They are also dropped when the slot was
 * filled by a module other than [module]. The watcher is cancelled and the signal handler is
 * disposed on every exit path.
 */
internal suspend fun CoroutineScope.releaseSlot(
    slot: AdSlot,
    terminatesOnEnd: CompletableDeferred<*>,
    module: Any,
    deferredErrors: DeferredErrorDispatcher
) {
    val outcome = CompletableDeferred<LoadOutcome>()
    // The handler and the watcher both complete outcome; only the first completion counts.
    val handle = slot.cancellationSignal.invokeOnCompletion(CancelDeferredHandler(outcome))
    val progressJob = launch { PlayheadAwaiter(slot, outcome).await() }
    try {
        when (outcome.await()) {
            LoadOutcome.PlayheadReached -> {
                // filledByModule is read only after terminatesOnEnd completes.
                terminatesOnEnd.await()
                // Identity check; a slot filled by no module (null) counts as ours, so its errors
                // are dispatched.
                val selectedByOtherModule = slot.filledByModule != null && slot.filledByModule !== module
                if (selectedByOtherModule) {
                    (deferredErrors as DeferredErrorDispatcherImpl).pendingErrors.remove(slot.id)
                } else {
                    (deferredErrors as DeferredErrorDispatcherImpl).flush(slot.id)
                }
            }
            // Pending errors are dropped at once, without waiting for terminatesOnEnd.
            LoadOutcome.Cancelled -> (deferredErrors as DeferredErrorDispatcherImpl).pendingErrors.remove(slot.id)
            else -> Unit
        }
    } finally {
        // Also runs on cancellation, so neither handler nor watcher outlives this call.
        handle.dispose()
        progressJob.cancel()
    }
}
