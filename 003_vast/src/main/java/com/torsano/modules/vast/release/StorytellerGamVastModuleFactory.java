/*
 * Builds a StorytellerGamVastModule on demand from four injected sources, asking each one for a
 * value only when get() runs.
 */
package com.torsano.modules.vast.release;

import android.content.Context;

import com.torsano.modules.vast.StorytellerGamVastModule;
import com.torsano.modules.vast.fetch.VastAdsManager;
import com.torsano.modules.vast.fetch2.StorytellerVastErrorCallbackDispatcher;
import com.torsano.modules.vast.telemetry.StorytellerVastObservability;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Constructor arguments are stored in order as context, VastAdsManager, then the StorytellerVastErrorCallbackDispatcher source in
 * errorDispatcherProvider and the StorytellerVastObservability source in observabilityProvider.
 */
public final class StorytellerGamVastModuleFactory implements Factory<StorytellerGamVastModule> {
    public final Factory contextProvider;
    public final Provider errorDispatcherProvider;
    public final Provider observabilityProvider;
    public final Provider vastAdsManagerProvider;

    /**
     * Only stores the four sources and invokes none of them, so nothing is resolved until get().
     */
    public StorytellerGamVastModuleFactory(Factory contextProvider, Provider vastAdsManagerProvider, Provider errorDispatcherProvider, Provider observabilityProvider) {
        this.contextProvider = contextProvider;
        this.vastAdsManagerProvider = vastAdsManagerProvider;
        this.errorDispatcherProvider = errorDispatcherProvider;
        this.observabilityProvider = observabilityProvider;
    }

    /**
     * Each call asks every provider for a value in the order context, manager, dispatcher,
     * observability, and passes the values positionally. Whether those values are new or shared
     * depends on each provider. A provider yielding the wrong type fails here with
     * ClassCastException.
     */
    public StorytellerGamVastModule get() {
        return new StorytellerGamVastModule((Context) this.contextProvider.get(), (VastAdsManager) this.vastAdsManagerProvider.get(), (StorytellerVastErrorCallbackDispatcher) this.errorDispatcherProvider.get(), (StorytellerVastObservability) this.observabilityProvider.get());
    }
}
