/*
 * Loads one VAST ad for a slot and returns it as a Result: it builds the request URL from the
 * config, fetches and parses the XML, resolves wrappers into an inline ad, picks a media file and
 * maps it to a StorytellerAd. The stages run in order inside one try, with cancellation checks
 * between the network, resolution and mapping steps. A failure either returns early after queueing
 * deferred error URLs and reporting, or arrives as a VastException that the try catches once at
 * the end. reportFailure turns each error kind into a RequestFailed observability event with a
 * type name, a code and the elapsed time.
 */
package com.torsano.modules.vast.fetch

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.error.BlankUrlError
import com.torsano.modules.vast.error.HttpError
import com.torsano.modules.vast.error.InvalidConfiguration
import com.torsano.modules.vast.error.InvalidScheme
import com.torsano.modules.vast.error.MalformedXml
import com.torsano.modules.vast.error.NetworkError
import com.torsano.modules.vast.error.NoAd
import com.torsano.modules.vast.error.NoCompatibleMediaFile
import com.torsano.modules.vast.error.RequestCancelled
import com.torsano.modules.vast.error.UnsupportedVersion
import com.torsano.modules.vast.error.UrlTooLong
import com.torsano.modules.vast.error.ValidationError
import com.torsano.modules.vast.error.VastException
import com.torsano.modules.vast.error.WrapperDepthExceeded
import com.torsano.modules.vast.error.WrapperLoopDetected
import com.torsano.modules.vast.error.ErrorDescriber.describe
import com.torsano.modules.vast.fetch2.Accumulator
import com.torsano.modules.vast.fetch2.HttpUrlFetcher
import com.torsano.modules.vast.fetch2.UrlBuilder
import com.torsano.modules.vast.fetch2.VastResolver
import com.torsano.modules.vast.mapping.VastAdMapper
import com.torsano.modules.vast.selection.MediaFileSelector
import com.torsano.modules.vast.observability.VastObservabilityEvent
import com.torsano.modules.vast.parser.VastParser
import com.torsano.modules.vast.observability.VastObservabilityLogger

/**
 * Every field is an injected collaborator held as a val, so the loader keeps no mutable state
 * between loadAd calls.
 */
internal class VastAdLoader(
    private val urlBuilder: UrlBuilder,
    private val httpClient: HttpUrlFetcher,
    private val parser: VastParser,
    private val wrapperResolver: VastResolver,
    private val mediaFileSelector: MediaFileSelector,
    private val mapper: VastAdMapper,
    private val observability: VastObservabilityLogger,
    private val deferredErrors: DeferredErrorDispatcher,
) : VastAdsManager {

    /**
     * Only a VastException becomes a failure Result; any other exception thrown inside the try is
     * not caught and reaches the caller.
     */
    override suspend fun loadAd(
        context: AdContext,
        adSlot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        vastConfig: VastModuleConfig,
    ): Result<StorytellerAd> {
        val slotId = adSlot.id
        // This is captured before the first check, so every totalMs in a success or failure event
        // is measured from entry to this call.
        val startTime = System.currentTimeMillis()
        try {
            checkCancelled(context, adSlot, slotId, startTime)

            // The config's function is called once per load, and the size of the map it returns is
            // what RequestStarted reports as paramCount.
            val macroContext = vastConfig.requestParameters(context, adSlot, adRequestInfo)

            val url = urlBuilder.build(url = vastConfig.baseUrl, params = macroContext, format = vastConfig.urlFormat)

            observability.dispatch(event = VastObservabilityEvent.RequestStarted(slotId = slotId, baseUrl = vastConfig.baseUrl, urlFormat = vastConfig.urlFormat, paramCount = macroContext.size))
            val xml = httpClient.fetch(url = url, parentJob = adSlot.cancellationSignal)

            // This check catches a cancellation that arrived while the fetch was in flight, so the
            // response is not parsed after cancellation.
            checkCancelled(context, adSlot, slotId, startTime)

            val document = parser.parse(xml = xml)
            // An empty document returns here instead of throwing, so reportFailure is called
            // directly and the catch block does not report the failure a second time.
            if (document.ads.isEmpty()) {
                deferredErrors.queue(
                    slotId = slotId,
                    errorUrls = document.noAdErrorUrls,
                    errorCode = 303 /* No Ad */,
                )
                reportFailure(slotId = slotId, error = NoAd(errorUrls = document.noAdErrorUrls), startTime = startTime)
                return Result.failure(exception = VastException(error = NoAd(errorUrls = document.noAdErrorUrls)))
            }

            // Resolution starts a fresh walk with depth 0, an empty seen set and an empty
            // accumulator, so nothing carries over from earlier loads.
            val resolved = wrapperResolver.resolveAll(
                candidates = document.ads,
                requestingUrl = slotId,
                depth = 0,
                seenUrls = mutableSetOf(),
                accumulator = Accumulator.EMPTY,
            )

            observability.dispatch(
                event = VastObservabilityEvent.WrapperResolved(
                    slotId = slotId,
                    depth = resolved.wrapperDepth,
                    totalMs = System.currentTimeMillis() - startTime,
                ),
            )

            // Checkpoint: after resolution
            checkCancelled(context, adSlot, slotId, startTime)

            // Selection looks only at the media files of the resolved inline ad, and a null result
            // is treated as no compatible file.
            val mediaFile = mediaFileSelector.select(candidates = resolved.inline.mediaFiles)
            if (mediaFile == null) {
                observability.dispatch(
                    event = VastObservabilityEvent.MediaSelectFailed(
                        slotId = slotId,
                        availableMimes = resolved.inline.mediaFiles.mapNotNull { it.mimeType },
                        candidateCount = resolved.inline.mediaFiles.count(),
                    ),
                )
                // Unlike the empty-document case, this passes the error URLs gathered across the
                // wrapper chain rather than the document's no-ad URLs.
                deferredErrors.queue(
                    slotId = slotId,
                    errorUrls = resolved.accumulatedErrorUrls,
                    errorCode = 400 /* No Media */,
                )
                reportFailure(slotId = slotId, error = NoCompatibleMediaFile(mimeTypes = resolved.inline.mediaFiles.mapNotNull { it.mimeType }), startTime = startTime)
                return Result.failure(exception = VastException(error = NoCompatibleMediaFile(mimeTypes = resolved.inline.mediaFiles.mapNotNull { it.mimeType })))
            }

            checkCancelled(context, adSlot, slotId, startTime)

            val ad = mapper.createAd(resolved = resolved, selectedMedia = mediaFile)

            // adCount and vastVersion come from the top-level document, not from the resolved
            // wrapper chain.
            observability.dispatch(
                event = VastObservabilityEvent.RequestCompleted(
                    slotId = slotId,
                    totalMs = System.currentTimeMillis() - startTime,
                    vastVersion = document.version,
                    adCount = document.ads.size,
                    wrapperDepth = resolved.wrapperDepth,
                ),
            )

            return Result.success(value = ad)
        } catch (e: VastException) {
            // Any VastException thrown inside the try, including RequestCancelled from
            // checkCancelled, is reported once here and returned as the failure.
            reportFailure(slotId = slotId, error = e.error, startTime = startTime)
            return Result.failure(exception = e)
        }
    }

    private fun checkCancelled(
        context: AdContext,
        adSlot: AdSlot,
        slotId: String,
        startTime: Long,
    ) {
        // Either condition is enough to abort: the slot's signal has completed, or the context is
        // no longer active.
        if (adSlot.cancellationSignal.isCompleted || !context.isActive) {
            // The caller's catch reports the failure once.
            throw VastException(error = RequestCancelled)
        }
    }

    private fun reportFailure(slotId: String, error: ValidationError, startTime: Long) {
        // Every ValidationError kind needs its own row here. Only HttpError carries an HTTP status.
        val (errorType, statusCode, httpStatusCode) = when (error) {
            // Each row gives the error type name, the error code and the HTTP status. For example,
            // HttpError with code 503 becomes ("HttpError", 400, 503), while NetworkError yields
            // ("NetworkError", 400, null).
            InvalidConfiguration -> Triple(first = "InvalidConfiguration", second = 901, third = null)
            is UrlTooLong -> Triple(first = "UrlTooLong", second = 900, third = null)
            is InvalidScheme -> Triple(first = "InvalidScheme", second = 901, third = null)
            is NetworkError -> Triple(first = "NetworkError", second = 400, third = null)
            is HttpError -> Triple(first = "HttpError", second = 400, third = error.code)
            // BlankUrlError is reported under the type name EndpointNull, not under its own class
            // name.
            BlankUrlError -> Triple(first = "EndpointNull", second = 901, third = null)
            RequestCancelled -> Triple(first = "Cancelled", second = 400, third = null)
            is MalformedXml -> {
                // MalformedXml sends an extra ParseFailed event with a described cause, ahead of
                // the common RequestFailed event below.
                observability.dispatch(event = VastObservabilityEvent.ParseFailed(slotId = slotId, cause = describe(error.cause)))
                Triple(first = "MalformedXml", second = 100, third = null)
            }
            is NoAd -> Triple(first = "NoAd", second = 303, third = null)
            is NoCompatibleMediaFile -> Triple(first = "NoCompatibleMediaFile", second = 400, third = null)
            is UnsupportedVersion -> Triple(first = "UnsupportedVersion", second = 102, third = null)
            is WrapperDepthExceeded -> Triple(first = "WrapperDepthExceeded", second = 302, third = null)
            is WrapperLoopDetected -> Triple(first = "WrapperLoopDetected", second = 300, third = null)
            else -> error("Unhandled VAST error $error")
        }
        // This event is sent once per reported failure, and its totalMs uses the same startTime as
        // the request's other events.
        observability.dispatch(
            event = VastObservabilityEvent.RequestFailed(
                slotId = slotId,
                errorType = errorType,
                errorCode = statusCode,
                totalMs = System.currentTimeMillis() - startTime,
                httpStatus = httpStatusCode,
            ),
        )
    }

    /**
     * This empty named companion object gives the class a companion that extension members can be
     * declared on.
     */
    companion object Companion
}
