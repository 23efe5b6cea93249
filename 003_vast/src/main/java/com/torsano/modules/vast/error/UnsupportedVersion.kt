/*
 * Validation error holding the unsupported version string, which VastException quotes in its
 * message.
 */
package com.torsano.modules.vast.error

data class UnsupportedVersion(val version: String) : ValidationError()
