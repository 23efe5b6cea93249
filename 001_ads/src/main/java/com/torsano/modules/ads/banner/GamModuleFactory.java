/*
 * Builds a new StorytellerGamModule each time get is called, using the application Context that
 * the stored provider supplies.
 */
package com.torsano.modules.ads.banner;

import android.content.Context;

import com.torsano.modules.ads.StorytellerGamModule;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GamModuleFactory implements Factory {
    public final Factory contextProvider;

    public GamModuleFactory(Factory contextProvider) {
        super();
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        // The provider is read on every call, not cached, so each module gets whatever Context it
        // returns then.
        Context applicationContext = (Context) ((Provider) this.contextProvider).get();
        return new StorytellerGamModule(applicationContext);
    }
}
