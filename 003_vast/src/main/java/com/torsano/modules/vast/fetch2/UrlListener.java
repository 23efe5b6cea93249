package com.torsano.modules.vast.fetch2;

/**
 * Declares no methods; the module factories cast the settings provider's output to it.
 */
public interface UrlListener {
}
