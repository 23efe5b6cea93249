/*
 * Logging contract with debug, info, warning and error levels, each taking a tag; warning and
 * error also carry a Throwable.
 */
package com.torsano.modules.ads.logger;

public interface Logger {
    void logDebug(String tag, String message);

    void logError(String tag, Throwable throwable, String message);

    void logInfo(String tag, String message);

    void logWarning(String tag, Throwable throwable, String message);
}
