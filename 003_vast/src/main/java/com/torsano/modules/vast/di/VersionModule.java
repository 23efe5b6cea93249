/*
 * Holds one shared VersionFactory, which builds a new VastParser on each get().
 */
package com.torsano.modules.vast.di;

public abstract class VersionModule {
    public static final VersionFactory versionProvider = new VersionFactory();
}
