/*
 * Keeps the single shared ActionFactory instance in a static constant.
 */
package com.torsano.modules.ads.customformat;

public abstract class ActionFactoryHolder {
    public static final ActionFactory factory = new ActionFactory();
}
