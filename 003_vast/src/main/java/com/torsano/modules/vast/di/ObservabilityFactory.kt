package com.torsano.modules.vast.di

import com.torsano.modules.vast.observability.VastObservabilityLogger
import com.torsano.modules.vast.tracking.IdPolicy
import com.torsano.modules.vast.tracking.IdProvider
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

public class ObservabilityFactory(
    private val provider: Provider<IdProvider>,
) : Factory<IdPolicy> {
    /**
     * Each call builds a new VastObservabilityLogger around the IdProvider the provider returns.
     */
    public override fun get(): IdPolicy =
        Preconditions.checkNotNullFromProvides(VastObservabilityLogger(provider.get()))
}
