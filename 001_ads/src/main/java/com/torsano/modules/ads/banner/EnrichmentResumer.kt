/*
 * Resumes an enrichment continuation for whichever completion path reaches it first.
 */
package com.torsano.modules.ads.banner

import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle

internal object EnrichmentResumer {
    /** CAS guard + handle disposal + continuation resume, at most once. */
    fun completeOnce(
        completed: AtomicBoolean,
        handle: DisposableHandle,
        continuation: CancellableContinuation<EnrichmentResult>,
        result: EnrichmentResult,
    ) {
        // compareAndSet lets exactly one caller through, even across threads; duplicate or late
        // completions stop here without disposing or resuming.
        if (!completed.compareAndSet(false, true)) {
            GamLogger.warn("Ignoring duplicate or late GAM request enrichment completion")
            return
        }
        // Only the winning caller disposes the handle, and it does so before the resume.
        handle.dispose()
        continuation.resumeWith(Result.success(result))
    }
}
