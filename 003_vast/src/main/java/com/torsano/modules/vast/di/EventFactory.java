package com.torsano.modules.vast.di;

import com.torsano.modules.vast.mapping.EventListener;
import com.torsano.modules.vast.mapping.VastAdMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventFactory implements Factory<EventListener> {
    public EventListener get() {
        // Each call returns a new VastAdMapper instance, which callers see only as EventListener.
        return (EventListener) Preconditions.checkNotNullFromProvides(new VastAdMapper());
    }
}
