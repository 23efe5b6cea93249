/*
 * Holds one shared EventFactory, whose get() builds a new VastAdMapper on each call.
 */
package com.torsano.modules.vast.di;

public abstract class EventModule {
    public static final EventFactory eventProvider = new EventFactory();
}
