package com.torsano.modules.vast.tracking;

/**
 * Redacts device and user ids from URLs; TrackingFactory exposes AdIdentifiers through this type.
 */
public interface UrlRedactor {
    String redact(String url);
}
