package com.torsano.modules.vast.fetch;

/**
 * Declares no methods; the module factories only cast provider output to it.
 */
public interface VastConfig {
}
