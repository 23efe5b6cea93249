/*
 * Holds five version strings in a set; membership is an exact string match, so "4" is absent.
 */
package com.torsano.modules.vast.parser;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class VastVersions {
    public static final Set SUPPORTED_VERSIONS = SetsKt.setOf("2.0", "3.0", "4.0", "4.1", "4.2");
}
