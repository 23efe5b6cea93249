package com.torsano.modules.vast.di;

import com.torsano.modules.vast.tracking.AdIdentifiers;
import com.torsano.modules.vast.tracking.UrlRedactor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TrackingFactory implements Factory<UrlRedactor> {
    public UrlRedactor get() {
        // Each call returns a new AdIdentifiers instance, which callers see only as UrlRedactor.
        return (UrlRedactor) Preconditions.checkNotNullFromProvides(new AdIdentifiers());
    }
}
