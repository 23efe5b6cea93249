package com.torsano.modules.vast.release;

import android.content.Context;

import com.torsano.modules.vast.StorytellerGamVastModule;
import com.torsano.modules.vast.fetch.VastConfig;
import com.torsano.modules.vast.fetch2.UrlListener;
import com.torsano.modules.vast.tracking.IdPolicy;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Constructor arguments are stored in order as context, VastConfig, then the UrlListener source in
 * settingsProvider and the IdPolicy source in trackerProvider.
 */
public final class StorytellerGamVastModuleFactory implements Factory<StorytellerGamVastModule> {
    public final Factory contextProvider;
    public final Provider settingsProvider;
    public final Provider trackerProvider;
    public final Provider vastConfigProvider;

    public StorytellerGamVastModuleFactory(Factory factory, Provider provider, Provider provider2, Provider provider3) {
        this.contextProvider = factory;
        this.vastConfigProvider = provider;
        this.settingsProvider = provider2;
        this.trackerProvider = provider3;
    }

    /**
     * Builds a new module on every call, asking each provider once, left to right in constructor
     * argument order.
     */
    public StorytellerGamVastModule get() {
        return new StorytellerGamVastModule((Context) this.contextProvider.get(), (VastConfig) this.vastConfigProvider.get(), (UrlListener) this.settingsProvider.get(), (IdPolicy) this.trackerProvider.get());
    }
}
