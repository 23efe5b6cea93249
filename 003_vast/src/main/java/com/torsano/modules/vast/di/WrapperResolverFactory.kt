package com.torsano.modules.vast.di

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.fetch2.UrlValidator
import com.torsano.modules.vast.data.network.VastHttpClient
import com.torsano.modules.vast.fetch2.VastResolver
import com.torsano.modules.vast.parser.VersionPolicy
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

public class WrapperResolverFactory(
    private val httpClientProvider: Provider<VastHttpClient>,
    private val parserProvider: Provider<VersionPolicy>,
    private val deferredErrorsProvider: dagger.internal.Provider<DeferredErrorDispatcher>,
) : Factory<UrlValidator> {
    /**
     * Each call builds a new VastResolver, typed as UrlValidator. `deferredErrorsProvider` is a
     * dagger.internal.Provider, and the other two are javax.inject.Provider.
     */
    public override fun get(): UrlValidator = Preconditions.checkNotNullFromProvides(VastResolver(
        httpClientProvider.get(),
        parserProvider.get(),
        deferredErrorsProvider.get()
    ))
}
