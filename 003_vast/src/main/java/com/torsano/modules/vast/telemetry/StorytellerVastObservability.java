package com.torsano.modules.vast.telemetry;

import com.torsano.modules.vast.observability.VastObservabilityEvent;

/**
 * The module's observability sink; the module factories cast the observability provider's output to it.
 */
public interface StorytellerVastObservability {
    void dispatch(VastObservabilityEvent event);
}
