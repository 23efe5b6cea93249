/*
 * Handler of shape (Throwable?) -> Unit that resolves the shared deferred as Cancelled, whatever
 * the cause, including null.
 */
package com.torsano.modules.vast.release

import kotlinx.coroutines.CompletableDeferred

internal class CancelDeferredHandler(
    private val completion: CompletableDeferred<LoadOutcome>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // complete has no effect if the deferred already holds an outcome, such as
        // PlayheadReached, so the first outcome wins.
        completion.complete(LoadOutcome.Cancelled)
    }
}
