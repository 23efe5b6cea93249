package com.torsano.modules.ads.banner

/**
 * How the host's request enrichment ended: with its builder ([EnrichmentSuccess]), or with no
 * fill or a failure ([EnrichmentFallback]), after which the plain request is sent.
 */
internal sealed interface EnrichmentResult

internal object EnrichmentFallback : EnrichmentResult
