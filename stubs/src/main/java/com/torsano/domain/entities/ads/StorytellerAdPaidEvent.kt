// Stand-in for the host SDK's paid event: the revenue an ad reports.
package com.torsano.domain.entities.ads

data class StorytellerAdPaidEvent(val valueMicros: Long, val currencyCode: String, val precisionType: String, val adUnitId: String?)
