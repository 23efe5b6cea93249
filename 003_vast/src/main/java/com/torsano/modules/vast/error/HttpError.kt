/*
 * Validation error pairing an HTTP status code with its request URL.
 */
package com.torsano.modules.vast.error

data class HttpError(val code: Int, val url: String) : ValidationError()
