/*
 * Adapts an AdLoader into a function from AdManagerAdRequest to Unit; each invoke calls loadAd
 * with that request.
 */
package com.torsano.modules.ads.banner

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest

internal class AdLoaderLoadAdReference(private val loader: AdLoader) : (AdManagerAdRequest) -> Unit {
    override fun invoke(request: AdManagerAdRequest) {
        loader.loadAd(request)
    }
}
