package com.torsano.modules.vast.observability

import android.util.Log
import com.torsano.modules.vast.flags.FlagHolder
import com.torsano.modules.vast.telemetry.StorytellerVastObservability
import com.torsano.modules.vast.tracking.UrlRedactor
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * In-process pipeline telemetry. [events] is a hot stream replayed to no one — observers
 * subscribe before [dispatch]. Informational events are logged with `Log.i` only while
 * [FlagHolder.enabled] is set; failures are always logged with `Log.w`. The base URL of a
 * request-start event is redacted through [redactor] before it is logged or emitted.
 */
internal class VastObservabilityLogger(private val redactor: UrlRedactor) : StorytellerVastObservability {
    /**
     * Up to 64 events wait for slow collectors. Beyond that the oldest are dropped rather than
     * suspending, so dispatch can be called from any thread without blocking.
     */
    internal val events = MutableSharedFlow<VastObservabilityEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override fun dispatch(event: VastObservabilityEvent) {
        // Redact id query parameters in the base URL before it is logged or emitted.
        val sanitized = when (event) {
            is VastObservabilityEvent.RequestStarted ->
                event.copy(baseUrl = redactor.redact(event.baseUrl))
            else -> event
        }
        // The message is built from the redacted copy so the logged URL matches the emitted one.
        // It is built even when the flag suppresses the log.
        val message = when (sanitized) {
            is VastObservabilityEvent.RequestStarted ->
                "vast.request.started: slot=${sanitized.slotId} baseUrl=${sanitized.baseUrl} " +
                    "format=${sanitized.urlFormat} params=${sanitized.paramCount}"
            is VastObservabilityEvent.RequestCompleted ->
                "vast.request.completed: slot=${sanitized.slotId} totalMs=${sanitized.totalMs} " +
                    "version=${sanitized.vastVersion} ads=${sanitized.adCount} " +
                    "wrapperDepth=${sanitized.wrapperDepth}"
            is VastObservabilityEvent.RequestFailed ->
                "vast.request.failed: slot=${sanitized.slotId} type=${sanitized.errorType} " +
                    "code=${sanitized.errorCode} totalMs=${sanitized.totalMs} " +
                    "httpStatus=${sanitized.httpStatus}"
            is VastObservabilityEvent.WrapperResolved ->
                "vast.wrapper.resolved: slot=${sanitized.slotId} depth=${sanitized.depth} " +
                    "totalMs=${sanitized.totalMs}"
            is VastObservabilityEvent.ParseFailed ->
                "vast.parse.failed: slot=${sanitized.slotId} cause=${sanitized.cause}"
            is VastObservabilityEvent.MediaSelectFailed ->
                "vast.mediaSelect.failed: slot=${sanitized.slotId} candidates=${sanitized.candidateCount} " +
                    "mimes=${sanitized.availableMimes}"
        }

        // Failure events ignore FlagHolder.enabled and always reach logcat.
        when (sanitized) {
            is VastObservabilityEvent.RequestStarted,
            is VastObservabilityEvent.RequestCompleted,
            is VastObservabilityEvent.WrapperResolved,
            -> if (FlagHolder.enabled) Log.i(TAG, message)

            is VastObservabilityEvent.RequestFailed,
            is VastObservabilityEvent.ParseFailed,
            is VastObservabilityEvent.MediaSelectFailed,
            -> Log.w(TAG, message)
        }

        // tryEmit never suspends, and with DROP_OLDEST it always succeeds. With no subscriber the
        // event is discarded, since replay is 0. Emission happens after logging, so a collector
        // never sees an event before its log line.
        events.tryEmit(sanitized)
    }

    private companion object {
        private const val TAG: String = "StorytellerVast"
    }
}
