/*
 * Dagger factory that returns a new AdController instance from each get() call.
 */
package com.torsano.modules.ads.media;

import dagger.internal.Factory;

public final class ViewFactory implements Factory<AdController> {
    public AdController get() {
        return new AdController();
    }
}
