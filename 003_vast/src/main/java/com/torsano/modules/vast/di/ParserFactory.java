package com.torsano.modules.vast.di;

import com.torsano.modules.vast.selection.MediaFileSelector;
import com.torsano.modules.vast.selection.MediaSelector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ParserFactory implements Factory<MediaSelector> {
    public MediaSelector get() {
        // Each call builds a new MediaFileSelector, which callers see only as MediaSelector.
        return (MediaSelector) Preconditions.checkNotNullFromProvides(new MediaFileSelector());
    }
}
