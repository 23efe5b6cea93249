package com.torsano.modules.ads.banner

/** Enrichment outcome carrying the builder handed back on success. */
internal data class Success<T>(val builder: T) : EnrichmentResult
