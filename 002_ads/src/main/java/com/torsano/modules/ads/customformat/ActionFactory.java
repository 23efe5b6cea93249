/*
 * Dagger factory that constructs a new CoroutineScopeHolder on every get() call.
 */
package com.torsano.modules.ads.customformat;

import dagger.internal.Factory;

public final class ActionFactory implements Factory<CoroutineScopeHolder> {
    public CoroutineScopeHolder get() {
        return new CoroutineScopeHolder();
    }
}
