// Stand-in for the host SDK's ad pricing.
package com.torsano.domain.entities.ads

data class StorytellerAdPricing(val model: String?, val currency: String?, val value: Double?)
