/*
 * Provides the StorytellerVastObservability binding as a VastObservabilityLogger that uses a
 * UrlRedactor.
 */
package com.torsano.modules.vast.di

import com.torsano.modules.vast.observability.VastObservabilityLogger
import com.torsano.modules.vast.telemetry.StorytellerVastObservability
import com.torsano.modules.vast.tracking.UrlRedactor
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.Provider

/**
 * The result is typed as the interface, but AdRepositoryFactory casts it back to
 * VastObservabilityLogger, so the two classes must stay in step.
 */
public class ObservabilityFactory(
    private val redactorProvider: Provider<UrlRedactor>,
) : Factory<StorytellerVastObservability> {
    /**
     * Each call builds a new VastObservabilityLogger around the UrlRedactor the provider returns.
     */
    public override fun get(): StorytellerVastObservability =
        Preconditions.checkNotNullFromProvides(VastObservabilityLogger(redactorProvider.get()))
}
