package com.torsano.modules.vast.di;

import com.torsano.modules.vast.mapping.AdMapper;
import com.torsano.modules.vast.mapping.VastAdMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventFactory implements Factory<AdMapper> {
    public AdMapper get() {
        // Each call returns a new VastAdMapper instance, which callers see only as AdMapper.
        return (AdMapper) Preconditions.checkNotNullFromProvides(new VastAdMapper());
    }
}
