package com.torsano.modules.vast.tracking;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class AdIdentifiers implements UrlRedactor {
    @NotNull
    public static final IdSource Companion = new IdSource();
    /**
     * A read-only list whose order follows the listOf arguments.
     */
    public static final List ID_KEYS = CollectionsKt.listOf("zapid", "zgid", "idfa", "aaid", "dm");

    /**
     * Replaces the value of each id key, as a query pair or a path segment, with "REDACTED".
     */
    public String redact(String url) {
        String redacted = url;
        for (Object key : ID_KEYS) {
            redacted = redacted.replaceAll("(?i)([?&/;]" + key + "=)[^&/;#]*", "$1REDACTED");
        }
        return redacted;
    }
}
