/*
 * Dagger factory that builds a new AdTrackingParamsKt instance on every get() call.
 */
package com.torsano.modules.ads.customformat;

import dagger.internal.Factory;

public final class ModelFactory implements Factory<AdTrackingParamsKt> {
    public AdTrackingParamsKt get() {
        return new AdTrackingParamsKt();
    }
}
