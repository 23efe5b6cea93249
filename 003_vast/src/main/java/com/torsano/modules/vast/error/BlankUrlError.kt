package com.torsano.modules.vast.error

/**
 * The VAST endpoint URL, or a wrapper's tag URI, is null or blank.
 */
object BlankUrlError : ValidationError()
