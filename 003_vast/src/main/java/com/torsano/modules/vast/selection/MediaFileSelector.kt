package com.torsano.modules.vast.selection

import com.torsano.modules.vast.model.VastMediaFile

/**
 * Selects the best [VastMediaFile] from a list of candidates.
 *
 * Selection strategy:
 * 1. Filter to supported MIME types (video/mp4, video/webm)
 * 2. Target the height of the first ranked file that is at least 360 px tall;
 *    if there is none, the height of the tallest file
 * 3. Among files of that height, rank by bitrate, then MP4 first, then original order
 *
 * @return null if no supported file is present
 */
internal class MediaFileSelector : MediaSelector {
    override fun select(candidates: List<VastMediaFile>): VastMediaFile? {
        val supported =
            candidates.filter { file ->
                file.mimeType?.lowercase() in SUPPORTED_MIME_TYPES
            }
        // Also covers empty input. MIME types are compared lowercased, so "VIDEO/MP4" passes.
        if (supported.isEmpty()) return null

        // The candidate index breaks remaining ties, keeping the original order.
        val sorted = supported.sortedWith(
            compareBy(
                ProgressiveFirst,
                CodecRank,
                IndexInCandidateList(candidates)
            )
        )

        // A null height counts as 0 and never reaches 360. If every height is null, the first
        // ranked file wins. Example: ranked heights 240, 480, 720 target 480.
        val targetHeight = sorted.firstOrNull { (it.height ?: 0) >= 360 }?.height
            ?: sorted.maxByOrNull { it.height ?: 0 }?.height
            ?: return sorted.first()

        // A null height maps to -1, so it never matches the non-null target.
        val cohort = sorted.filter { (it.height ?: -1) == targetHeight }
        // NonMp4Filter is false for MP4, so MP4 precedes WebM at equal bitrate.
        return cohort.sortedWith(compareBy(BitrateRank, NonMp4Filter, IndexInSourceList(candidates))).first()
    }

    companion object {
        /** MIME types the selector accepts. */
        val SUPPORTED_MIME_TYPES = setOf("video/mp4", "video/webm")
    }
}
