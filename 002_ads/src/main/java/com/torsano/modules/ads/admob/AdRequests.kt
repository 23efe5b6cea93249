/*
 * Builds an Ad Manager request that carries the key-value pairs as AdMob network extras. It adds
 * an optional publisher-provided ID and applies the caller's builder hook last.
 */
package com.torsano.modules.ads.admob

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest

internal object AdRequests {
    fun buildRequest(
        keyValuePairs: Map<String, String>,
        publisherId: String?,
        configureAdRequestBuilder: (AdManagerAdRequest.Builder) -> Unit
    ): AdManagerAdRequest {
        val extras = Bundle().apply {
            keyValuePairs.forEach { (key, value) -> putString(key, value) }
        }
        val builder = AdManagerAdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        // A null or whitespace-only ID is skipped; " abc " is sent as "abc".
        publisherId?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setPublisherProvidedId(it) }
        configureAdRequestBuilder(builder)
        return builder.build()
    }
}
