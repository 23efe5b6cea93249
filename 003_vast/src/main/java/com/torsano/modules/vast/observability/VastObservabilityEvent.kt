package com.torsano.modules.vast.observability

import androidx.annotation.Keep
import com.torsano.modules.vast.UrlFormat

/**
 * Structured VAST observability events.
 */
@Keep
sealed class VastObservabilityEvent {
    /**
     * Every subtype must override this, so a consumer can group or filter any event by slot
     * without matching on its type. Because the class is sealed, a `when` over the subtypes needs
     * no else branch, and adding a new event type makes such a `when` fail to compile until that
     * type is handled.
     */
    abstract val slotId: String

    /** A VAST HTTP request is about to be sent. */
    @Keep
    data class RequestStarted(
        override val slotId: String,
        val baseUrl: String,
        val urlFormat: UrlFormat,
        val paramCount: Int,
    ) : VastObservabilityEvent()

    /** A wrapper redirect was followed. */
    @Keep
    data class WrapperResolved(
        override val slotId: String,
        val depth: Int,
        val totalMs: Long,
    ) : VastObservabilityEvent()

    /** VAST request completed successfully. */
    @Keep
    data class RequestCompleted(
        override val slotId: String,
        val totalMs: Long,
        val vastVersion: String,
        val adCount: Int,
        val wrapperDepth: Int,
    ) : VastObservabilityEvent()

    /** VAST request or parsing failed. */
    @Keep
    data class RequestFailed(
        override val slotId: String,
        val errorType: String,
        val errorCode: Int,
        val totalMs: Long,
        val httpStatus: Int? = null,
    ) : VastObservabilityEvent()

    /** Request completed but MediaFile selection failed. */
    @Keep
    data class MediaSelectFailed(
        override val slotId: String,
        val availableMimes: List<String>,
        val candidateCount: Int,
    ) : VastObservabilityEvent()

    /** VAST parsing failed. */
    @Keep
    data class ParseFailed(
        override val slotId: String,
        val cause: String,
    ) : VastObservabilityEvent()
}
