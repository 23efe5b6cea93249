package com.torsano.modules.vast.error

/**
 * The module's configuration cannot make a request.
 */
object InvalidConfiguration : ValidationError()
