/*
 * Wrapper-loop validation error; VastException's message leaves out the stored URL.
 */
package com.torsano.modules.vast.error

data class WrapperLoopDetected(val url: String) : ValidationError()
