package com.torsano.modules.ads

import androidx.annotation.Keep

/**
 * Completion handler passed to the ad request enrichment callback.
 *
 * Call exactly one of:
 * - [onSuccess] to continue with the enriched builder
 * - [onNoFill] or [onFailure] to continue with a request built without enrichment
 */
@Keep
public interface StorytellerAdRequestEnrichmentCompletion<TBuilder> {
    /** Continues with the enriched builder. */
    public fun onSuccess(builder: TBuilder)

    /** Signals that enrichment had nothing to add. */
    public fun onNoFill()

    /** Signals that enrichment failed. */
    public fun onFailure()
}
