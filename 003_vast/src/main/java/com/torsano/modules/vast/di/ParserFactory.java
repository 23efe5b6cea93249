package com.torsano.modules.vast.di;

import com.torsano.modules.vast.selection.MediaFileSelector;
import com.torsano.modules.vast.selection.ParserContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ParserFactory implements Factory<ParserContract> {
    public ParserContract get() {
        // Each call builds a new MediaFileSelector, which callers see only as ParserContract.
        return (ParserContract) Preconditions.checkNotNullFromProvides(new MediaFileSelector());
    }
}
