/*
 * Builds a StorytellerVastModule from four injected sources, holding them untouched until get()
 * pulls one value from each.
 */
package com.torsano.modules.vast.release;

import android.content.Context;

import com.torsano.modules.vast.StorytellerVastModule;
import com.torsano.modules.vast.fetch.VastAdsManager;
import com.torsano.modules.vast.fetch2.StorytellerVastErrorCallbackDispatcher;
import com.torsano.modules.vast.telemetry.StorytellerVastObservability;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Same wiring as the Gam factory, but the VastAdsManager source is a dagger.internal.Provider while
 * the other two are javax.inject.Provider.
 */
public final class StorytellerVastModuleFactory implements Factory<StorytellerVastModule> {
    public final Factory contextProvider;
    public final javax.inject.Provider errorDispatcherProvider;
    public final javax.inject.Provider observabilityProvider;
    public final Provider vastAdsManagerProvider;

    /**
     * The argument order differs from the field declaration order, so callers must pass context,
     * manager, dispatcher, then observability.
     */
    public StorytellerVastModuleFactory(Factory contextProvider, Provider vastAdsManagerProvider, javax.inject.Provider errorDispatcherProvider, javax.inject.Provider observabilityProvider) {
        this.contextProvider = contextProvider;
        this.vastAdsManagerProvider = vastAdsManagerProvider;
        this.errorDispatcherProvider = errorDispatcherProvider;
        this.observabilityProvider = observabilityProvider;
    }

    /**
     * Every call queries all four providers afresh in argument order and casts each result, so a
     * wrongly typed provider throws ClassCastException here. Whether the returned objects are
     * reused depends on the providers.
     */
    public StorytellerVastModule get() {
        return new StorytellerVastModule((Context) this.contextProvider.get(), (VastAdsManager) this.vastAdsManagerProvider.get(), (StorytellerVastErrorCallbackDispatcher) this.errorDispatcherProvider.get(), (StorytellerVastObservability) this.observabilityProvider.get());
    }
}
