/*
 * Holds one raw-typed ConcurrentHashMap, which is empty when the RegistryMap is created.
 */
package com.torsano.modules.ads.registry;

import java.util.concurrent.ConcurrentHashMap;

public final class RegistryMap {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();
}
