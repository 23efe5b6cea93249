/*
 * Dagger factory that returns a new, empty ConcurrentMapHolder on each get() call; it caches
 * nothing.
 */
package com.torsano.modules.ads.cache;

import dagger.internal.Factory;

public final class CacheMapFactory implements Factory<ConcurrentMapHolder> {
    public ConcurrentMapHolder get() {
        return new ConcurrentMapHolder();
    }
}
