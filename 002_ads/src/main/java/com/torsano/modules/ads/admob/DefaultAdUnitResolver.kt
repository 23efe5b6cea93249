/*
 * Default resolver that returns no AdMob request attempt for any request.
 */
package com.torsano.modules.ads.admob

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo

internal val DefaultAdUnitResolver: (info: StorytellerAdRequestInfo) -> AdUnit? = { null }
