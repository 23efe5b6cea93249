/*
 * Dagger factory that produces a fresh StorytellerGamModule on each get() call; it fetches the
 * Context from the wrapped provider at that moment, so results share nothing.
 */
package com.torsano.modules.ads.admob;

import android.content.Context;

import com.torsano.modules.ads.StorytellerGamModule;

import dagger.internal.Factory;

public final class GamModuleFactory implements Factory<StorytellerGamModule> {
    public final Factory<Context> moduleProvider;

    public GamModuleFactory(Factory<Context> factory) {
        this.moduleProvider = factory;
    }

    public StorytellerGamModule get() {
        Context context = moduleProvider.get();
        return new StorytellerGamModule(context);
    }
}
