package com.torsano.modules.ads.mappers

import com.google.android.gms.ads.LoadAdError

/**
 * Formats [LoadAdError] into a human-readable description.
 */
fun LoadAdError.describeLoadError(): String =
    "Ad failed to load with error code: $code, domain: $domain, message: $message"
