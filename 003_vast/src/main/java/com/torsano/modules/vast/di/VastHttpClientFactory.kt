/*
 * Provides the VastHttpClient binding as an HttpUrlFetcher over an OkHttpClient.
 */
package com.torsano.modules.vast.di

import com.torsano.modules.vast.fetch2.HttpUrlFetcher
import com.torsano.modules.vast.data.network.VastHttpClient
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider
import okhttp3.OkHttpClient

public class VastHttpClientFactory(
    private val okHttpProvider: Provider<OkHttpClient>,
) : Factory<VastHttpClient> {
    /**
     * AdRepositoryFactory casts this result back to HttpUrlFetcher, so this binding must keep
     * producing that class.
     */
    public override fun get(): VastHttpClient =
        Preconditions.checkNotNullFromProvides(HttpUrlFetcher(okHttpProvider.get()))
}
