package com.torsano.modules.vast.selection;

/**
 * Declares no methods; ParserFactory exposes MediaFileSelector through this type.
 */
public interface ParserContract {
}
