/*
 * Bundles the mapper, the scope holder, a separate main-thread scope and the key-to-ad map that
 * ClearAdsTask empties.
 */
package com.torsano.modules.ads.customformat

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Holds loaded custom format ads together with the scope that manages their lifecycle. */
internal class AdCache(
    val mapper: ActionBuilder,
    val tracker: CoroutineScopeHolder,
) {
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Keys are typed Any, so lookups depend on each key's equals and hashCode.
     */
    val ads = mutableMapOf<Any, NativeCustomFormatAd>()
}
