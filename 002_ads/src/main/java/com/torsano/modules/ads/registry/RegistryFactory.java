/*
 * Dagger factory whose get() builds a new, empty RegistryMap on every call.
 */
package com.torsano.modules.ads.registry;

import dagger.internal.Factory;

public final class RegistryFactory implements Factory<RegistryMap> {
    public RegistryMap get() {
        return new RegistryMap();
    }
}
