/*
 * Records one impression for the custom format ad on every call.
 */
package com.torsano.modules.ads.customformat

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

internal class ImpressionTask(
    private val nativeAd: NativeCustomFormatAd,
) {
    fun run() = nativeAd.recordImpression()
}
