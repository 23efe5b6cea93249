/*
 * Carries the ad format and ad unit ID for one AdMob request.
 */
package com.torsano.modules.ads.admob

internal data class AdMobRequestAttempt(
    val format: AdUnitType,
    val adUnitId: String,
)
