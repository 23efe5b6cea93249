package com.torsano.modules.vast.error

/**
 * The slot or its context was cancelled before the ad was ready.
 */
object RequestCancelled : ValidationError()
