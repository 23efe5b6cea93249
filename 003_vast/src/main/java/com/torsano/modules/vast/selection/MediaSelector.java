package com.torsano.modules.vast.selection;

import java.util.List;

import com.torsano.modules.vast.model.VastMediaFile;

/**
 * Picks the media file to play; ParserFactory exposes MediaFileSelector through this type.
 */
public interface MediaSelector {
    VastMediaFile select(List<VastMediaFile> candidates);
}
