/*
 * Empty abstract base extended by UrlTooLong and WrapperDepthExceeded.
 */
package com.torsano.modules.vast.error;

public abstract class ValidationError {
}
