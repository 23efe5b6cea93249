/*
 * Dagger factory that builds a new AdTrackingParams instance on every get() call.
 */
package com.torsano.modules.ads.customformat;

import dagger.internal.Factory;

public final class ModelFactory implements Factory<AdTrackingParams> {
    public AdTrackingParams get() {
        return new AdTrackingParams();
    }
}
