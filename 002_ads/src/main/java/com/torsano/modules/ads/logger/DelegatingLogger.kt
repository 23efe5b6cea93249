/*
 * Forwards every log call to a replaceable delegate, which starts as a NoOpLogger, so nothing is
 * logged until a real logger is assigned.
 */
package com.torsano.modules.ads.logger

object DelegatingLogger : GamLoggerSpec{
    var delegate : GamLoggerSpec = NoOpLogger()

    /** This logger itself, for callers that reach it as `DelegatingLogger.instance`. */
    val instance: GamLoggerSpec get() = this

    override fun info(message: String, tag: String?) {
        delegate.info(message, tag)
    }

    override fun debug(message: String, tag: String?) {
        delegate.debug(message, tag)
    }

    override fun warn(message: String, throwable: Throwable?, tag: String?) {
        delegate.warn(message, throwable, tag)
    }

    override fun error(message: String, throwable: Throwable, tag: String?) {
        delegate.error(message, throwable, tag)
    }


}
