/*
 * Builds the final AdManagerAdRequest by suspending until an enrichment step reports back through
 * a completion object. Targeting is applied to a fresh builder, which is handed to enrichment, and
 * the outcome decides whether that builder is reused or rebuilt from targeting alone.
 */
package com.torsano.modules.ads.banner

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.torsano.modules.ads.StorytellerAdRequestEnrichmentCompletion
import com.torsano.modules.ads.logger.DelegatingLogger as GamLogger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds the GAM request, letting [enrichment] amend the prepared builder before the
 * final request is built.
 */
internal suspend fun buildRequest(
    targeting: Map<String, String>,
    publisherProvidedId: String?,
    cancellationSignal: CompletableJob,
    enrichment: (
        AdManagerAdRequest.Builder,
        StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>
    ) -> Unit,
): AdManagerAdRequest {
    val prepared =
        applyTargeting(
            builder = AdManagerAdRequest.Builder(),
            targeting = targeting,
            publisherProvidedId = publisherProvidedId,
            retainExistingExtras = false,
        )

    val outcome =
        suspendCancellableCoroutine<EnrichmentResult> { continuation ->
            val completed = AtomicBoolean(false)
            val subscription =
                cancellationSignal.invokeOnCompletion(
                    CancelContinuationOnError(completed, continuation),
                )
            continuation.invokeOnCancellation(CancelHandler(completed, subscription))

            val completion = EnrichmentCompletionCallback(completed, subscription, continuation)

            // If the coroutine was cancelled while the handlers were being registered, enrichment
            // is never invoked.
            if (!continuation.isActive) return@suspendCancellableCoroutine
            // Only Exception subclasses are caught, and a throwing enrichment is reported as a
            // failure through the same completion object.
            try {
                enrichment(prepared, completion)
            } catch (_: Exception) {
                GamLogger.warn(
                    "GAM request enrichment callback failed; continuing with the prepared request",
                )
                completion.onFailure()
            }
        }

    // On Success the returned builder is kept and targeting is applied again with its AdMob extras
    // merged in.
    return when (outcome) {
        is EnrichmentSuccess<*> ->
            applyTargeting(
                outcome.builder as AdManagerAdRequest.Builder,
                targeting = targeting,
                publisherProvidedId = publisherProvidedId,
                retainExistingExtras = true,
            )
                .build()
        // A no-enrichment outcome starts from a fresh builder, so anything enrichment wrote to the
        // prepared builder is discarded.
        EnrichmentFallback ->
            applyTargeting(
                AdManagerAdRequest.Builder(),
                targeting = targeting,
                publisherProvidedId = publisherProvidedId,
                retainExistingExtras = false,
            )
                .build()
    }
}

/** Applies targeting both as custom targeting and as AdMob network extras. */
private fun applyTargeting(
    builder: AdManagerAdRequest.Builder,
    targeting: Map<String, String>,
    publisherProvidedId: String?,
    retainExistingExtras: Boolean,
): AdManagerAdRequest.Builder {
    val extras =
        Bundle().apply {
            if (retainExistingExtras) {
                // Existing extras go in first so targeting wins on shared keys: enriched extras
                // {a=1, b=2} with targeting {a=9} give {a=9, b=2}.
                builder.build().getNetworkExtrasBundle(AdMobAdapter::class.java)?.let(::putAll)
            }
            targeting.forEach { (key, value) -> putString(key, value) }
        }
    targeting.forEach { (key, value) -> builder.addCustomTargeting(key, value) }
    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    // The id is trimmed, and a null or blank value leaves it unset: "  p1 " becomes "p1", while "
    // " sets nothing.
    publisherProvidedId
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let(builder::setPublisherProvidedId)
    return builder
}
