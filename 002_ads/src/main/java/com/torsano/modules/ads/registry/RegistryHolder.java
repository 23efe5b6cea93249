/*
 * Exposes one shared RegistryFactory instance through a static constant field.
 */
package com.torsano.modules.ads.registry;

public abstract class RegistryHolder {
    public static final RegistryFactory factory = new RegistryFactory();
}
