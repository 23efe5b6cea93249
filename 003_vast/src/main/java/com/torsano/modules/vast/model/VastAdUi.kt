/*
 * Optional call-to-action text and advertiser name for an ad's on-screen UI.
 */
package com.torsano.modules.vast.model

data class VastAdUi(
    val ctaText: String?,
    val advertiserName: String?,
)
