/*
 * Creates a fresh StorytellerAdMobModule on each get call, passing the application Context read
 * from the stored provider.
 */
package com.torsano.modules.ads.banner;

import android.content.Context;

import com.torsano.modules.ads.StorytellerAdMobModule;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AdMobModuleFactory implements Factory {
    public final Factory contextProvider;

    public AdMobModuleFactory(Factory contextProvider) {
        super();
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        // The Context is fetched per call and never stored here, so two get calls yield two
        // separate modules.
        Context applicationContext = (Context) ((Provider) this.contextProvider).get();
        return new StorytellerAdMobModule(applicationContext);
    }
}
