/*
 * Dagger-style factory for the custom native format ad cache: each get() builds a new AdCache that
 * tracks with the provided coroutine scope holder.
 */
package com.torsano.modules.ads.customformat

import dagger.internal.Factory
import javax.inject.Provider

internal class CustomNativeAdsManagerProvider(
    private val trackerProvider: Provider<CoroutineScopeHolder>,
) : Factory<AdCache> {
    override fun get(): AdCache = AdCache(ActionBuilder(), trackerProvider.get())
}
