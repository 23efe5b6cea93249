/*
 * Compares two AdItems by getSequence(), treating a null sequence as Integer.MAX_VALUE so those
 * items sort last; sequences 2, null and 1 order as 1, 2, null, and a null ties with an explicit
 * MAX_VALUE.
 */
package com.torsano.modules.vast.fetch2;

import java.util.Comparator;

import com.torsano.modules.vast.model.AdItem;

import kotlin.comparisons.ComparisonsKt;

public final class PriorityComparator implements Comparator {
    public int compare(Object a, Object b) {
        int firstValue;
        int secondValue;
        Integer offset = ((AdItem) a).getSequence();
        if (offset == null) {
            firstValue = Integer.MAX_VALUE;
        } else {
            firstValue = offset;
        }
        Integer otherOffset = ((AdItem) b).getSequence();
        if (otherOffset == null) {
            secondValue = Integer.MAX_VALUE;
        } else {
            secondValue = otherOffset;
        }
        return ComparisonsKt.compareValues(firstValue, secondValue);
    }
}
