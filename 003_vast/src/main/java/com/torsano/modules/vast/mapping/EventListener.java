package com.torsano.modules.vast.mapping;

/**
 * Declares no methods; EventFactory exposes VastAdMapper through this type.
 */
public interface EventListener {
}
