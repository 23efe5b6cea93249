/*
 * Validation error wrapping an XML parse exception, which VastException reports as its cause.
 */
package com.torsano.modules.vast.error

data class MalformedXml(val cause: Exception) : ValidationError()
