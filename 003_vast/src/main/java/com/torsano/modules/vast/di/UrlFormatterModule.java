/*
 * Holds one shared UrlTemplateFactory, which yields QueryUrlBuilder rather than
 * PathParamsUrlBuilder.
 */
package com.torsano.modules.vast.di;

public abstract class UrlFormatterModule {
    public static final UrlTemplateFactory urlFormatterProvider = new UrlTemplateFactory();
}
