/*
 * Wraps an AdLoader as a function of an ad request, so each invocation starts one load on that
 * loader.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest

/**
 * Function reference to [AdLoader.loadAd] on the given loader.
 */
class AdLoaderLoadAdFunction(
    private val loader: AdLoader
) : (AdManagerAdRequest) -> Unit {
    override fun invoke(request: AdManagerAdRequest) {
        loader.loadAd(request)
    }
}
