/*
 * Provides the DeferredErrorDispatcher binding by wrapping the provider's OkHttpClient in a new
 * DeferredErrorDispatcherImpl.
 */
package com.torsano.modules.vast.di

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.fetch2.DeferredErrorDispatcherImpl
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import okhttp3.OkHttpClient

public class ErrorDispatcherFactory(
    private val okHttpProvider: Provider<OkHttpClient>,
) : Factory<DeferredErrorDispatcher> {
    /**
     * Each call builds a new dispatcher around whatever client the provider returns at that
     * moment.
     */
    public override fun get(): DeferredErrorDispatcher =
        Preconditions.checkNotNullFromProvides(DeferredErrorDispatcherImpl(okHttpProvider.get()))
}
