/*
 * Dagger factory that builds a new StorytellerAdMobModule on every get() call, taking the Context
 * from the wrapped provider each time rather than caching either one.
 */
package com.torsano.modules.ads.admob;

import android.content.Context;

import com.torsano.modules.ads.StorytellerAdMobModule;

import dagger.internal.Factory;

public final class AdMobModuleFactory implements Factory<StorytellerAdMobModule> {
    public final Factory<Context> moduleProvider;

    public AdMobModuleFactory(Factory<Context> factory) {
        this.moduleProvider = factory;
    }

    public StorytellerAdMobModule get() {
        Context context = moduleProvider.get();
        return new StorytellerAdMobModule(context);
    }
}
