/*
 * Wraps one raw-typed ConcurrentHashMap, which starts empty with each holder instance.
 */
package com.torsano.modules.ads.cache;

import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentMapHolder {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();
}
