/*
 * Dagger factory that returns a new NativeAdLayoutController instance from each get() call.
 */
package com.torsano.modules.ads.media;

import dagger.internal.Factory;

public final class ViewFactory implements Factory<NativeAdLayoutController> {
    public NativeAdLayoutController get() {
        return new NativeAdLayoutController();
    }
}
