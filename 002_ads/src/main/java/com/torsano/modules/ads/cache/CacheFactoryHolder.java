/*
 * Holds the single shared CacheMapFactory instance as a static constant.
 */
package com.torsano.modules.ads.cache;

public abstract class CacheFactoryHolder {
    public static final CacheMapFactory factory = new CacheMapFactory();
}
