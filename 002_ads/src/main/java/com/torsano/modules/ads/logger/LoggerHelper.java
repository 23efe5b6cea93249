/*
 * Declares an empty final class with no fields or methods.
 */
package com.torsano.modules.ads.logger;

public final class LoggerHelper {
}
