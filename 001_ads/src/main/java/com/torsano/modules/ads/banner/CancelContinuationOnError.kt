/*
 * Cancels the continuation when invoked and ignores the throwable, even a null one; the atomic
 * flag lets only the first of several invocations call cancel.
 */
package com.torsano.modules.ads.banner

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

internal class CancelContinuationOnError(
    private val alreadyCancelled: AtomicBoolean,
    private val continuation: CancellableContinuation<*>,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (alreadyCancelled.compareAndSet(false, true)) {
            continuation.cancel()
        }
    }
}
