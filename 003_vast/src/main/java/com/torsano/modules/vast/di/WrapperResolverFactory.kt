/*
 * Provides the WrapperResolver binding as a VastResolver built from an HTTP client, a document
 * parser and a deferred error dispatcher.
 */
package com.torsano.modules.vast.di

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.fetch2.WrapperResolver
import com.torsano.modules.vast.data.network.VastHttpClient
import com.torsano.modules.vast.fetch2.VastResolver
import com.torsano.modules.vast.parser.VastDocumentParser
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

/**
 * AdRepositoryFactory casts the WrapperResolver this returns to VastResolver. Each of the three
 * collaborators is fetched from its own provider on every call, separately from the instances
 * AdRepositoryFactory receives.
 */
public class WrapperResolverFactory(
    private val httpClientProvider: Provider<VastHttpClient>,
    private val parserProvider: Provider<VastDocumentParser>,
    private val deferredErrorsProvider: dagger.internal.Provider<DeferredErrorDispatcher>,
) : Factory<WrapperResolver> {
    /**
     * Each call builds a new VastResolver, typed as WrapperResolver. `deferredErrorsProvider` is a
     * dagger.internal.Provider, and the other two are javax.inject.Provider.
     */
    public override fun get(): WrapperResolver = Preconditions.checkNotNullFromProvides(VastResolver(
        httpClientProvider.get(),
        parserProvider.get(),
        deferredErrorsProvider.get()
    ))
}
