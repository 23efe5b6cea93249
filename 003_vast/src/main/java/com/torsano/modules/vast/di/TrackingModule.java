/*
 * Holds one shared TrackingFactory, which builds a new AdIdentifiers on each get().
 */
package com.torsano.modules.vast.di;

public abstract class TrackingModule {
    public static final TrackingFactory trackingProvider = new TrackingFactory();
}
