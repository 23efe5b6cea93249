package com.torsano.modules.vast.release;

import android.content.Context;

import com.torsano.modules.vast.StorytellerVastModule;
import com.torsano.modules.vast.fetch.VastConfig;
import com.torsano.modules.vast.fetch2.UrlListener;
import com.torsano.modules.vast.tracking.IdPolicy;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Same wiring as the Gam factory, but the VastConfig source is a dagger.internal.Provider while
 * the other two are javax.inject.Provider.
 */
public final class StorytellerVastModuleFactory implements Factory<StorytellerVastModule> {
    public final Factory contextProvider;
    public final javax.inject.Provider settingsProvider;
    public final javax.inject.Provider trackerProvider;
    public final Provider vastConfigProvider;

    public StorytellerVastModuleFactory(Factory factory, Provider provider, javax.inject.Provider provider2, javax.inject.Provider provider3) {
        this.contextProvider = factory;
        this.vastConfigProvider = provider;
        this.settingsProvider = provider2;
        this.trackerProvider = provider3;
    }

    /**
     * Each call builds a new module and reads every provider once, in argument order.
     */
    public StorytellerVastModule get() {
        return new StorytellerVastModule((Context) this.contextProvider.get(), (VastConfig) this.vastConfigProvider.get(), (UrlListener) this.settingsProvider.get(), (IdPolicy) this.trackerProvider.get());
    }
}
