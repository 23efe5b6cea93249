/*
 * Keeps the one shared ModelFactory instance available as a static constant.
 */
package com.torsano.modules.ads.customformat;

public abstract class ModelFactoryHolder {
    public static final ModelFactory factory = new ModelFactory();
}
