/*
 * Single-method contract implemented by PathParamsUrlBuilder and QueryUrlBuilder, which the di
 * factories supply.
 */
package com.torsano.modules.vast.fetch2;

import java.util.Map;

public interface UrlFormatter {
    String format(String input, Map<String, String> values);
}
