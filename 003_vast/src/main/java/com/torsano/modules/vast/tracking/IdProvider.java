package com.torsano.modules.vast.tracking;

/**
 * Declares no methods; TrackingFactory exposes AdIdentifiers through this type.
 */
public interface IdProvider {
}
