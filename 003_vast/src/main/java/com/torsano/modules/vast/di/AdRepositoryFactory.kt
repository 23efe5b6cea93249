/*
 * Builds a VastAdsManager for Dagger by taking one instance from each of eight providers and
 * passing them to a new VastAdLoader. Seven of the eight are cast to concrete classes first, so
 * the graph must bind exactly those implementations. The deferred error dispatcher is passed
 * through as its interface type.
 */
package com.torsano.modules.vast.di

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.fetch2.UrlBuilder
import com.torsano.modules.vast.fetch2.WrapperResolver
import com.torsano.modules.vast.data.network.VastHttpClient
import com.torsano.modules.vast.fetch.VastAdLoader
import com.torsano.modules.vast.fetch.VastAdsManager
import com.torsano.modules.vast.fetch2.HttpUrlFetcher
import com.torsano.modules.vast.fetch2.VastResolver
import com.torsano.modules.vast.mapping.VastAdMapper
import com.torsano.modules.vast.observability.VastObservabilityLogger
import com.torsano.modules.vast.parser.VastParser
import com.torsano.modules.vast.selection.MediaFileSelector
import com.torsano.modules.vast.mapping.AdMapper
import com.torsano.modules.vast.parser.VastDocumentParser
import com.torsano.modules.vast.selection.MediaSelector
import com.torsano.modules.vast.telemetry.StorytellerVastObservability
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

/**
 * Several providers carry names unlike their types, e.g. wrapperResolverProvider yields a
 * WrapperResolver. `observabilityProvider` is a dagger.internal.Provider, unlike the javax.inject
 * ones.
 */
public class AdRepositoryFactory(
    private val urlBuilderProvider: Provider<UrlBuilder>,
    private val httpClientProvider: Provider<VastHttpClient>,
    private val parserProvider: Provider<VastDocumentParser>,
    private val wrapperResolverProvider: Provider<WrapperResolver>,
    private val mediaFileSelectorProvider: Provider<MediaSelector>,
    private val mapperProvider: Provider<AdMapper>,
    private val observabilityProvider: dagger.internal.Provider<StorytellerVastObservability>,
    private val deferredErrorsProvider: Provider<DeferredErrorDispatcher>,
) : Factory<VastAdsManager> {
    /**
     * Every call builds a new loader and calls every provider once, so whether parts are shared
     * depends on each provider's scope. A cast throws ClassCastException if a binding supplies
     * another implementation, for example a VastHttpClient that is not an HttpUrlFetcher.
     */
    public override fun get(): VastAdsManager = Preconditions.checkNotNullFromProvides(VastAdLoader(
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
