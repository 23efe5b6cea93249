/*
 * Writes each log level to Logcat through the matching android.util.Log call, using the fixed TAG
 * whenever the caller passes no tag.
 */
package com.torsano.modules.ads.logger

import android.util.Log

/**
 * Default Android implementation of [GamLoggerSpec] using Logcat.
 *
 * Log messages without a tag are written with the tag "StorytellerGamLogger".
 */
class AndroidLogger : GamLoggerSpec {
    /**
     * Logs an informational message to Logcat.
     *
     * @param message The log message.
     * @param tag An optional tag for the log message.
     */
    override fun info(message: String, tag: String?) {
        // Only a null tag falls back to TAG; an empty tag string is passed through unchanged.
        Log.i(tag ?: TAG,message)
    }

    /**
     * Logs a debug message to Logcat.
     *
     * @param message The log message.
     * @param tag An optional tag for the log message.
     */
    override fun debug(message: String, tag: String?) {
        Log.d(tag ?: TAG,message)
    }

    /**
     * Logs a warning message to Logcat, including an optional associated throwable.
     *
     * @param message The log message.
     * @param throwable The throwable associated with the warning, or null if not applicable.
     * @param tag An optional tag for the log message.
     */
    override fun warn(message: String, throwable: Throwable?, tag: String?) {
        // Log.w accepts a null throwable, so a warning without one logs just the message.
        Log.w(tag ?: TAG,message,throwable)
    }

    /**
     * Logs an error message to Logcat, including an associated throwable.
     *
     * @param message The log message.
     * @param throwable The throwable associated with the error.
     * @param tag An optional tag for the log message.
     */
    override fun error(message: String, throwable: Throwable, tag: String?) {
        Log.e(tag ?: TAG,message,throwable)
    }


    /**
     * TAG is the shared default tag for all four methods.
     */
    companion object {
        private const val TAG = "StorytellerGamLogger"
    }
}
