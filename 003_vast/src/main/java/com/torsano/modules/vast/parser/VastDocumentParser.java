package com.torsano.modules.vast.parser;

import com.torsano.modules.vast.model.VastDocument;

/**
 * Parses a VAST document; VersionFactory exposes VastParser through this type.
 */
public interface VastDocumentParser {
    VastDocument parse(String xml);
}
