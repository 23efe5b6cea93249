package com.torsano.modules.vast.tracking;

import com.torsano.modules.vast.observability.VastObservabilityEvent;

/**
 * The module's observability sink; the module factories cast the tracker provider's output to it.
 */
public interface IdPolicy {
    void dispatch(VastObservabilityEvent event);
}
