package com.torsano.modules.vast.di;

import com.torsano.modules.vast.tracking.AdIdentifiers;
import com.torsano.modules.vast.tracking.IdProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TrackingFactory implements Factory<IdProvider> {
    public IdProvider get() {
        // Each call returns a new AdIdentifiers instance, which callers see only as IdProvider.
        return (IdProvider) Preconditions.checkNotNullFromProvides(new AdIdentifiers());
    }
}
