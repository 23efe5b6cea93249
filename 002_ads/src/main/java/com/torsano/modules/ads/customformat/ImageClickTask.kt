/*
 * Forwards a tap on a custom format ad to the SDK, crediting the image asset when it has a URI and
 * otherwise the video URL text asset; with neither, no click is recorded.
 */
package com.torsano.modules.ads.customformat

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

internal class ImageClickTask(
    private val nativeAd: NativeCustomFormatAd,
) {
    fun run() {
        when {
            nativeAd.getImage("Image")?.uri != null -> {
                nativeAd.performClick("Image")
            }

            nativeAd.getText("VideoURL") != null -> {
                nativeAd.performClick("VideoURL")
            }
        }
    }
}
