/*
 * Shared stateless no-argument function whose invoke always returns null; reuse the INSTANCE
 * singleton.
 */
package com.torsano.modules.ads.admob;

import kotlin.jvm.functions.Function0;

public final class NullResultFunction implements Function0<Object> {
    public static final NullResultFunction INSTANCE = new NullResultFunction();

    public final Object invoke() {
        return null;
    }
}
