package com.torsano.modules.vast.di

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.fetch2.UrlBuilder
import com.torsano.modules.vast.fetch2.UrlValidator
import com.torsano.modules.vast.data.network.VastHttpClient
import com.torsano.modules.vast.fetch.VastAdLoader
import com.torsano.modules.vast.fetch.VastConfig
import com.torsano.modules.vast.fetch2.HttpUrlFetcher
import com.torsano.modules.vast.fetch2.VastResolver
import com.torsano.modules.vast.mapping.VastAdMapper
import com.torsano.modules.vast.observability.VastObservabilityLogger
import com.torsano.modules.vast.parser.VastParser
import com.torsano.modules.vast.selection.MediaFileSelector
import com.torsano.modules.vast.mapping.EventListener
import com.torsano.modules.vast.parser.VersionPolicy
import com.torsano.modules.vast.selection.ParserContract
import com.torsano.modules.vast.tracking.IdPolicy
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

/**
 * Several providers carry names unlike their types, e.g. wrapperResolverProvider yields a
 * UrlValidator. `observabilityProvider` is a dagger.internal.Provider, unlike the javax.inject
 * ones.
 */
public class AdRepositoryFactory(
    private val urlBuilderProvider: Provider<UrlBuilder>,
    private val httpClientProvider: Provider<VastHttpClient>,
    private val parserProvider: Provider<VersionPolicy>,
    private val wrapperResolverProvider: Provider<UrlValidator>,
    private val mediaFileSelectorProvider: Provider<ParserContract>,
    private val mapperProvider: Provider<EventListener>,
    private val observabilityProvider: dagger.internal.Provider<IdPolicy>,
    private val deferredErrorsProvider: Provider<DeferredErrorDispatcher>,
) : Factory<VastConfig> {
    /**
     * Arguments are positional and must stay in VastAdLoader's constructor order. Each call asks
     * every provider once and builds a new loader.
     */
    public override fun get(): VastConfig = Preconditions.checkNotNullFromProvides(VastAdLoader(
        urlBuilderProvider.get(),
        httpClientProvider.get() as HttpUrlFetcher,
        parserProvider.get() as VastParser,
        wrapperResolverProvider.get() as VastResolver,
        mediaFileSelectorProvider.get() as MediaFileSelector,
        mapperProvider.get() as VastAdMapper,
        observabilityProvider.get() as VastObservabilityLogger,
        deferredErrorsProvider.get()
    ))
}
