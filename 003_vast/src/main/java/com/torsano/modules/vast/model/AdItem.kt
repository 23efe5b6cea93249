package com.torsano.modules.vast.model

/**
 * An ad of a VAST document: an inline ad or a wrapper.
 */
sealed class AdItem {
    abstract val errorUrls: List<String>

    /**
     * May be null, in which case PriorityComparator orders the item after all others.
     */
    abstract val sequence: Int?
}
