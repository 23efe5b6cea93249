package com.torsano.modules.vast.di;

import com.torsano.modules.vast.parser.VastParser;
import com.torsano.modules.vast.parser.VastDocumentParser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VersionFactory implements Factory<VastDocumentParser> {
    public VastDocumentParser get() {
        // Each call returns a new VastParser instance, which callers see only as VastDocumentParser.
        return (VastDocumentParser) Preconditions.checkNotNullFromProvides(new VastParser());
    }
}
