/*
 * Holds the single shared ViewFactory instance as a static constant field.
 */
package com.torsano.modules.ads.media;

public abstract class ViewFactoryHolder {
    public static final ViewFactory factory = new ViewFactory();
}
