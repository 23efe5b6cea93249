/*
 * Holds one shared UrlFormatterFactory, which builds a PathParamsUrlBuilder on every get().
 */
package com.torsano.modules.vast.di;

public abstract class ClientModule {
    public static final UrlFormatterFactory clientProvider = new UrlFormatterFactory();
}
