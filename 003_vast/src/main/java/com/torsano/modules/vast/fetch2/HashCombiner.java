/*
 * Returns (list.hashCode() + addend) * factor, so hash 3, addend 1 and factor 31 give 124; int
 * overflow wraps.
 */
package com.torsano.modules.vast.fetch2;

import java.util.List;

public abstract class HashCombiner {
    public static int combineHash(List list, int addend, int factor) {
        return (list.hashCode() + addend) * factor;
    }
}
