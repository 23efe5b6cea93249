/*
 * Holds one shared ParserFactory, which builds a new MediaFileSelector on each get().
 */
package com.torsano.modules.vast.di;

public abstract class ParserModule {
    public static final ParserFactory parserFactory = new ParserFactory();
}
