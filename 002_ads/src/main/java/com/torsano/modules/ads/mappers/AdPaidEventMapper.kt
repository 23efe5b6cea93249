/*
 * Converts a paid-event AdValue into a StorytellerAdPaidEvent. It copies the value in micros and
 * the currency code unchanged and turns the integer precision type into its name.
 */
package com.torsano.modules.ads.mappers

import com.google.android.gms.ads.AdValue
import com.torsano.domain.entities.ads.StorytellerAdPaidEvent

/**
 * Maps GMA SDK [AdValue] to our SDK-facing [StorytellerAdPaidEvent].
 */
fun AdValue.toPaidEvent(adUnitId: String?): StorytellerAdPaidEvent {
    // Any precision value outside the four known constants is reported as "UNKNOWN", so
    // precisionType is always one of four names.
    val precision = when (precisionType) {
        AdValue.PrecisionType.UNKNOWN -> "UNKNOWN"
        AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
        AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
        AdValue.PrecisionType.PRECISE -> "PRECISE"
        else -> "UNKNOWN"
    }
    return StorytellerAdPaidEvent(
        valueMicros = valueMicros,
        currencyCode = currencyCode,
        precisionType = precision,
        adUnitId = adUnitId,
    )
}
