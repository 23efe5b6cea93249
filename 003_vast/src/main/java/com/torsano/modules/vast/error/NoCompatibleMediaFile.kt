/*
 * Validation error keeping candidate MIME types when no media file was compatible.
 */
package com.torsano.modules.vast.error

data class NoCompatibleMediaFile(val mimeTypes: List<String>) : ValidationError()
