/*
 * Declares a final class with no fields or methods of its own.
 */
package com.torsano.modules.vast.selection;

public final class ParserBuilder {
}
