package com.torsano.modules.ads.logger

/**
 * A logger implementation that performs no operations.
 *
 * This can be used to disable logging without removing the need for a [GamLoggerSpec] instance.
 */
class NoOpLogger : GamLoggerSpec {
    /**
     * Does nothing.
     */
    override fun info(message: String, tag: String?) {}

    /**
     * Does nothing.
     */
    override fun debug(message: String, tag: String?) {}

    /**
     * Does nothing.
     */
    override fun warn(message: String, throwable: Throwable?, tag: String?) {}

    /**
     * Does nothing.
     */
    override fun error(message: String, throwable: Throwable, tag: String?) {}
}
