package com.torsano.modules.vast.tracking;

/**
 * Declares no methods; the module factories cast the tracker provider's output to it.
 */
public interface IdPolicy {
}
