/*
 * Points the ad's display open measurement session at a new view without starting it; ads without
 * a session are skipped.
 */
package com.torsano.modules.ads.customformat

import android.view.View
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

internal class MeasurementViewTask(
    private val nativeAd: NativeCustomFormatAd,
    private val view: View,
) {
    fun run() {
        nativeAd.displayOpenMeasurement?.setView(view)
    }
}
