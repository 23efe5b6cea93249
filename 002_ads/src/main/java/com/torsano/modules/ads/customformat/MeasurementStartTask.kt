/*
 * Attaches the given view to the ad's display open measurement session and then starts it; ads
 * without a session are skipped.
 */
package com.torsano.modules.ads.customformat

import android.view.View
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

internal class MeasurementStartTask(
    private val nativeAd: NativeCustomFormatAd,
    private val view: View,
) {
    fun run() {
        nativeAd.displayOpenMeasurement?.let { measurement ->
            measurement.setView(view)
            measurement.start()
        }
    }
}
