/*
 * A zero-argument function object whose invoke does nothing and always returns null.
 */
package com.torsano.modules.ads.banner;

import kotlin.jvm.functions.Function0;

public final class NullInvoker implements Function0 {
    public static final NullInvoker instance;

    public NullInvoker() {
        super();
    }

    @Override
    public final Object invoke() {
        return null;
    }

    static {
        // Built once when the class loads, so callers share one instance.
        instance = new NullInvoker();
    }
}
