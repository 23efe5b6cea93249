/*
 * The float bounds widen to double before the comparison; for example, value 1.0 in [0, 1) yields
 * false.
 */
package com.torsano.modules.ads.media;

public final class RangeChecker {
    // Half-open range check: start inclusive, end exclusive.
    public static final boolean isInRange(double value, float start, float end) {
        return value >= start && value < end;
    }
}
