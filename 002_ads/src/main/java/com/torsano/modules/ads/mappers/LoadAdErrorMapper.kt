package com.torsano.modules.ads.mappers

import com.google.android.gms.ads.LoadAdError

/**
 * Formats [LoadAdError] into a human-readable description.
 */
object LoadAdErrorMapper {
    fun describeLoadError(error: LoadAdError): String =
        "Ad failed to load with error code: ${error.code}, domain: ${error.domain}, message: ${error.message}"
}
