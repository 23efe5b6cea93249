package com.torsano.modules.vast.fetch2;

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher;

/**
 * Declares no methods; the module factories cast the settings provider's output to it.
 */
public interface UrlListener extends DeferredErrorDispatcher {
}
