package com.torsano.modules.vast.selection

import com.torsano.modules.vast.model.VastMediaFile

/** Sort key that puts MP4 files ahead of other types. */
internal object NonMp4Filter : (VastMediaFile) -> Boolean {
    /**
     * Returns false for MP4, so ascending sorts put MP4 first. A null MIME type counts as non-MP4.
     */
    override fun invoke(file: VastMediaFile): Boolean = file.mimeType?.lowercase() != "video/mp4"
}
