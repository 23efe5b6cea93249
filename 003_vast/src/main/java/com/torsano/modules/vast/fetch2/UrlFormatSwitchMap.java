/*
 * Fills an array indexed by UrlFormat ordinal once, at class load: PathSegment gets 1, QueryString
 * gets 2, and any other constant gets 0.
 */
package com.torsano.modules.vast.fetch2;

import com.torsano.modules.vast.UrlFormat;

public abstract class UrlFormatSwitchMap {
    // Maps UrlFormat ordinals to switch case labels.
    public static final int[] $SwitchMap$com$storyteller$modules$vast$UrlFormat;

    static {
        int[] labels = new int[UrlFormat.values().length];
        // A swallowed NoSuchFieldError leaves that slot at 0 rather than failing class
        // initialization.
        try {
            labels[UrlFormat.PathSegment.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            labels[UrlFormat.QueryString.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$storyteller$modules$vast$UrlFormat = labels;
    }
}
