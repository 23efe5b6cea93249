package com.torsano.modules.vast.mapping;

import com.torsano.domain.entities.ads.StorytellerAd;
import com.torsano.modules.vast.fetch2.ResolvedAd;
import com.torsano.modules.vast.model.VastMediaFile;

/**
 * Maps a resolved ad to a host ad; EventFactory exposes VastAdMapper through this type.
 */
public interface AdMapper {
    StorytellerAd createAd(ResolvedAd resolved, VastMediaFile selectedMedia);
}
