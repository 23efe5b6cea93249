/*
 * Empty class; AdIdentifiers keeps one shared instance in its Companion field.
 */
package com.torsano.modules.vast.tracking;

public final class IdSource {
}
