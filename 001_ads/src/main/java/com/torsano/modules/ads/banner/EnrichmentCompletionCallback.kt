/*
 * Bridges enrichment completion callbacks to a suspended coroutine. Success resumes it with
 * EnrichmentSuccess holding the builder, and both no-fill and failure resume it with
 * EnrichmentFallback. Every path shares one flag and one handle through
 * EnrichmentResumer.completeOnce, so only the first callback resumes the coroutine.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.admanager.AdManagerAdRequest

import com.torsano.modules.ads.StorytellerAdRequestEnrichmentCompletion
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle

internal class EnrichmentCompletionCallback(
    private val completed: AtomicBoolean,
    private val handle: DisposableHandle,
    private val continuation: CancellableContinuation<EnrichmentResult>,
) : StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder> {
    override fun onSuccess(builder: AdManagerAdRequest.Builder) {
        EnrichmentResumer.completeOnce(completed, handle, continuation, EnrichmentSuccess(builder))
    }

    override fun onNoFill() {
        EnrichmentResumer.completeOnce(completed, handle, continuation, EnrichmentFallback)
    }

    override fun onFailure() {
        EnrichmentResumer.completeOnce(completed, handle, continuation, EnrichmentFallback)
    }
}
