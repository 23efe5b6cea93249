package com.torsano.modules.vast.di;

import com.torsano.modules.vast.parser.VastParser;
import com.torsano.modules.vast.parser.VersionPolicy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VersionFactory implements Factory<VersionPolicy> {
    public VersionPolicy get() {
        // Each call returns a new VastParser instance, which callers see only as VersionPolicy.
        return (VersionPolicy) Preconditions.checkNotNullFromProvides(new VastParser());
    }
}
