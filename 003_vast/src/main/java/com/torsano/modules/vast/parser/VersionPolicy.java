package com.torsano.modules.vast.parser;

/**
 * Declares no methods; VersionFactory exposes VastParser through this type.
 */
public interface VersionPolicy {
}
