/*
 * Declares an empty interface that adds no methods or state.
 */
package com.torsano.modules.ads.banner;

public interface Marker {
}
