/*
 * Resolves a list of VAST ads to one inline ad by trying candidates in order, fetching and parsing
 * each wrapper's target document and recursing into its ads. Each wrapper's impressions, tracking
 * events, error URLs and icons travel down in a new Accumulator and are merged into the result. A
 * set of visited URLs and the depth guard each branch, and a failed candidate's error URLs are
 * queued for later firing before the next candidate is tried.
 */
package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.data.network.VastHttpClient
import com.torsano.modules.vast.error.BlankUrlError
import com.torsano.modules.vast.error.HttpError
import com.torsano.modules.vast.error.MalformedXml
import com.torsano.modules.vast.error.NetworkError
import com.torsano.modules.vast.error.UnsupportedVersion
import com.torsano.modules.vast.error.ValidationError
import com.torsano.modules.vast.error.VastException
import com.torsano.modules.vast.error.WrapperDepthExceeded
import com.torsano.modules.vast.error.WrapperLoopDetected
import com.torsano.modules.vast.model.AdItem
import com.torsano.modules.vast.model.VastInline
import com.torsano.modules.vast.model.VastWrapper
import com.torsano.modules.vast.parser.VastDocumentParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class VastResolver(
    private val httpClient: VastHttpClient,
    private val parser: VastDocumentParser,
    private val deferredErrors: DeferredErrorDispatcher,
) : WrapperResolver {

    /**
     * @throws VastException if no candidate resolves successfully
     */
    suspend fun resolveAll(
        candidates: List<AdItem>,
        requestingUrl: String,
        depth: Int,
        seenUrls: MutableSet<String>,
        accumulator: Accumulator,
    ): ResolvedAd {
        // Priority-then-document-order ordering
        val ordered = candidates.sortedWith(IndexedPriorityComparator(PriorityComparator(), candidates))
        // Only the latest failure is kept, so the thrown exception describes the last candidate
        // tried.
        var lastError: VastException? = null

        for (candidate in ordered) {
            try {
                // The first candidate that resolves wins and later ones are never tried; only
                // VastException is caught, so any other throwable ends the loop.
                return resolveCandidate(candidate, requestingUrl, depth, seenUrls, accumulator)
            } catch (e: VastException) {
                lastError = e

                // This candidate's error URLs, with blanks dropped, are queued under the root
                // request URL; each enclosing wrapper queues its own as the failure rises, so one
                // flush covers the whole chain.
                val errorEventUrls = candidate.errorUrls.filter { it.isNotBlank() }
                if (errorEventUrls.isNotEmpty()) {
                    deferredErrors.queue(
                        requestingUrl,
                        errorEventUrls,
                        errorCodeFor(e.error),
                    )
                }
            }
        }

        // With an empty candidate list nothing is tried and lastError stays null, so a
        // WrapperDepthExceeded carrying the current depth is thrown.
        throw lastError ?: VastException(WrapperDepthExceeded(depth))
    }

    // Maps a resolution failure to its numeric VAST error code.
    private fun errorCodeFor(error: ValidationError): Int = when (error) {
        is WrapperDepthExceeded -> 302
        is WrapperLoopDetected -> 300
        is HttpError, is NetworkError -> 301
        is MalformedXml -> 100
        is UnsupportedVersion -> 102
        else -> 300
    }

    /**
     * An inline ad ends the chain: its own impressions, tracking events and error URLs are
     * appended after the wrappers' ones, while icons come from the accumulator alone.
     */
    private suspend fun resolveCandidate(
        candidate: AdItem,
        requestingUrl: String,
        depth: Int,
        seenUrls: MutableSet<String>,
        accumulator: Accumulator,
    ): ResolvedAd = when (candidate) {
        is VastInline -> ResolvedAd(
            inline = candidate,
            accumulatedImpressions = accumulator.impressions + candidate.impressions,
            accumulatedTrackingEvents = accumulator.trackingEvents + candidate.trackingEvents,
            accumulatedErrorUrls = accumulator.errorUrls + candidate.errorUrls,
            accumulatedIcons = accumulator.icons,
            wrapperDepth = depth,
        )
        is VastWrapper -> resolveWrapper(candidate, requestingUrl, depth, seenUrls, accumulator)
    }

    private suspend fun resolveWrapper(
        wrapper: VastWrapper,
        requestingUrl: String,
        depth: Int,
        seenUrls: MutableSet<String>,
        accumulator: Accumulator,
    ): ResolvedAd {
        // Example: a wrapper reached at depth 5 gives nextDepth 6 and fails with
        // WrapperDepthExceeded(6) before any fetch.
        val nextDepth = depth + 1
        // Wrapper chains deeper than five levels are rejected
        if (nextDepth > 5) {
            throw VastException(WrapperDepthExceeded(nextDepth))
        }

        val wrapperUri = wrapper.vastAdTagUri
        if (wrapperUri.isBlank()) {
            throw VastException(BlankUrlError)
        }

        // Builds a comparison key from scheme, lowercased host, non-default port, path and query,
        // leaving out parts such as a fragment; an https URL on port 443 loses its port, one on
        // 8080 keeps ':8080'. A string OkHttp cannot parse is just lowercased whole.
        val httpUrl = wrapperUri.toHttpUrlOrNull()
        val normalisedUrl = if (httpUrl == null) {
            wrapperUri.lowercase()
        } else {
            val host = httpUrl.host.lowercase()
            val defaultPort = if (httpUrl.scheme == "https") 443 else 80
            val portPart = if (httpUrl.port == defaultPort) "" else ":${httpUrl.port}"
            val queryPart = httpUrl.encodedQuery?.let { "?$it" } ?: ""
            "${httpUrl.scheme}://$host$portPart${httpUrl.encodedPath}$queryPart"
        }
        // seenUrls is shared by the whole resolution and never shrinks, so a URL fetched in an
        // earlier failed branch is also rejected as a loop if a later candidate points to it.
        if (!seenUrls.add(normalisedUrl)) {
            throw VastException(WrapperLoopDetected(wrapperUri))
        }

        // The URL as written, not the normalised key, is fetched.
        val responseBody = httpClient.fetch(wrapperUri)
        val childDocument = parser.parse(responseBody)

        // A new Accumulator leaves the caller's one untouched, so each sibling candidate starts
        // from the same gathered state.
        return resolveAll(
            candidates = childDocument.ads,
            requestingUrl = requestingUrl,
            depth = nextDepth,
            seenUrls = seenUrls,
            accumulator = Accumulator(
                impressions = accumulator.impressions + wrapper.impressions,
                trackingEvents = accumulator.trackingEvents + wrapper.trackingEvents,
                errorUrls = accumulator.errorUrls + wrapper.errorUrls,
                icons = accumulator.icons + wrapper.icons,
            ),
        )
    }

    companion object
}
