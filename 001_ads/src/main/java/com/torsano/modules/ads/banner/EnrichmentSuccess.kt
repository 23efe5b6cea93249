package com.torsano.modules.ads.banner

/** Enrichment outcome carrying the builder handed back on success. */
internal data class EnrichmentSuccess<T>(val builder: T) : EnrichmentResult
