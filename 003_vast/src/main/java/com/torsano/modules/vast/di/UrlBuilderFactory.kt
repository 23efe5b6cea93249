/*
 * Provides the UrlBuilder binding from two UrlFormatter instances.
 */
package com.torsano.modules.vast.di

import com.torsano.modules.vast.fetch2.UrlBuilder
import com.torsano.modules.vast.fetch2.UrlFormatter
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

public class UrlBuilderFactory(
    private val pathSegmentProvider: Provider<UrlFormatter>,
    private val queryStringProvider: dagger.internal.Provider<UrlFormatter>,
) : Factory<UrlBuilder> {
    /**
     * Both arguments have the same type, UrlFormatter, and are passed by position, so swapping
     * them still compiles but changes which formatter UrlBuilder uses for each role.
     */
    public override fun get(): UrlBuilder =
        Preconditions.checkNotNullFromProvides(UrlBuilder(pathSegmentProvider.get(), queryStringProvider.get()))
}
