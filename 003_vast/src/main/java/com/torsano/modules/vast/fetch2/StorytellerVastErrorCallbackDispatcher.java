package com.torsano.modules.vast.fetch2;

import com.torsano.modules.vast.data.network.DeferredErrorDispatcher;

/**
 * Declares no methods; the module factories cast the error dispatcher provider's output to it.
 */
public interface StorytellerVastErrorCallbackDispatcher extends DeferredErrorDispatcher {
}
