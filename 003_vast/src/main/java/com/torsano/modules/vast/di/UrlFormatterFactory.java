/*
 * Supplies UrlFormatter instances: every get() constructs a fresh PathParamsUrlBuilder, so no two
 * calls return the same object.
 */
package com.torsano.modules.vast.di;

import com.torsano.modules.vast.fetch2.PathParamsUrlBuilder;
import com.torsano.modules.vast.fetch2.UrlFormatter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UrlFormatterFactory implements Factory<UrlFormatter> {
    public UrlFormatter get() {
        return (UrlFormatter) Preconditions.checkNotNullFromProvides(new PathParamsUrlBuilder());
    }
}
