/*
 * The two AdMob formats a request can ask for: the native ad, or the inline banner that stands in
 * for it.
 */
package com.torsano.modules.ads.admob

internal enum class AdUnitType {
    NATIVE,
    BANNER,
}

/** What the admob binders hand back: the host's ad. */
internal typealias StorytellerAdResult = com.torsano.domain.entities.ads.StorytellerAd
