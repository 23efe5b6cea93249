package com.torsano.modules.ads.logger

/**
 * Interface for logging within the Storyteller Ads module.
 *
 * Implementations should provide the appropriate logging logic for their platform.
 */
interface GamLoggerSpec {
    /**
     * Logs an informational message.
     *
     * @param message The log message.
     * @param tag An optional tag for the log message.
     * Implementations may ignore this parameter if not applicable.
     */
    fun info(message: String, tag: String? = null)

    /**
     * Logs a debug message.
     *
     * @param message The log message.
     * @param tag An optional tag for the log message.
     * Implementations may ignore this parameter if not applicable.
     */
    fun debug(message: String, tag: String? = null)

    /**
     * Logs a warning message, including an optional associated throwable.
     *
     * @param message The log message.
     * @param throwable The throwable associated with the warning, or null if not applicable.
     * @param tag An optional tag for the log message.
     * Implementations may ignore this parameter if not applicable.
     */
    fun warn(message: String, throwable: Throwable? = null, tag: String? = null)

    /**
     * Logs an error message, including an associated throwable.
     *
     * @param message The log message.
     * @param throwable The throwable associated with the error.
     * @param tag An optional tag for the log message.
     * Implementations may ignore this parameter if not applicable.
     */
    fun error(message: String, throwable: Throwable, tag: String? = null)
}
