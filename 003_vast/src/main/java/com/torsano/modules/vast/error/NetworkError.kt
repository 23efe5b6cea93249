/*
 * Validation error wrapping a network failure, which VastException also exposes as cause.
 */
package com.torsano.modules.vast.error

data class NetworkError(val cause: Throwable) : ValidationError()
