/*
 * Carries the ad format and ad unit ID for one AdMob request.
 */
package com.torsano.modules.ads.admob

internal data class AdUnit(
    val type: AdUnitType,
    val adUnitId: String,
)
