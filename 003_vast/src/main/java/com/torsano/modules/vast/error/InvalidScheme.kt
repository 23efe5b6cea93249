/*
 * Validation error holding a URL whose scheme was rejected as invalid.
 */
package com.torsano.modules.vast.error

data class InvalidScheme(val url: String) : ValidationError()
