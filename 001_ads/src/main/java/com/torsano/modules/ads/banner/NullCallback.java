/*
 * A shared zero-argument function whose invoke has no effect and always returns null.
 */
package com.torsano.modules.ads.banner;

import kotlin.jvm.functions.Function0;

public final class NullCallback implements Function0 {
    public static final NullCallback instance;

    public NullCallback() {
        super();
    }

    @Override
    public final Object invoke() {
        return null;
    }

    static {
        // The single instance is created in the static initializer.
        instance = new NullCallback();
    }
}
