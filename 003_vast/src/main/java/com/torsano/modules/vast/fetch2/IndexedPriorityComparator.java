/*
 * Orders AdItems first by PriorityComparator's sequence rule and, on a tie, by each item's
 * position in the order list, so items with equal sequences keep that list's order.
 */
package com.torsano.modules.vast.fetch2;

import java.util.Comparator;
import java.util.List;

import com.torsano.modules.vast.model.AdItem;

import kotlin.comparisons.ComparisonsKt;

public final class IndexedPriorityComparator implements Comparator {
    public final PriorityComparator priorityComparator;
    public final List order;

    public IndexedPriorityComparator(PriorityComparator priorityComparator, List list) {
        this.priorityComparator = priorityComparator;
        this.order = list;
    }

    public int compare(Object a, Object b) {
        int compare = this.priorityComparator.compare(a, b);
        if (compare != 0) {
            return compare;
        }
        // indexOf scans linearly and gives -1 for an item missing from order, so on a tie a
        // missing item sorts before any listed one.
        return ComparisonsKt.compareValues(Integer.valueOf(this.order.indexOf((AdItem) a)), Integer.valueOf(this.order.indexOf((AdItem) b)));
    }
}
