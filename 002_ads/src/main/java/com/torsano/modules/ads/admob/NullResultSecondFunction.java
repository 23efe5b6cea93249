/*
 * A second stateless no-argument function with the same behaviour: invoke always returns null,
 * reached through INSTANCE.
 */
package com.torsano.modules.ads.admob;

import kotlin.jvm.functions.Function0;

public final class NullResultSecondFunction implements Function0<Object> {
    public static final NullResultSecondFunction INSTANCE = new NullResultSecondFunction();

    public final Object invoke() {
        return null;
    }
}
