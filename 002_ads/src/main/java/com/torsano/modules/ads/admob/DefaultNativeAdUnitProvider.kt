/*
 * Default provider that supplies no native ad unit for any request.
 */
package com.torsano.modules.ads.admob

import com.torsano.domain.ads.entities.StorytellerAdRequestInfo

internal val DefaultNativeAdUnitProvider: (info: StorytellerAdRequestInfo) -> String? =
  { null }
