// Stand-in for the host SDK's Google ad source enum.
package com.torsano.domain.ads.ports

enum class StorytellerGoogleAdSource(val analyticsValue: String) {
    GAM("gam"),
    ADMOB("admob"),
}
