/*
 * Declares a final class with no fields or methods of its own.
 */
package com.torsano.modules.vast.fetch2;

public final class MacroResolver {
}
