package com.torsano.modules.vast.model;

import java.util.List;

public abstract class AdItem {
    public abstract List getItems();

    /**
     * May return null, in which case PriorityComparator orders the item after all others.
     */
    public abstract Integer getOffset();
}
