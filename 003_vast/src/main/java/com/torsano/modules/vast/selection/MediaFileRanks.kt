package com.torsano.modules.vast.selection

import com.torsano.modules.vast.model.Delivery
import com.torsano.modules.vast.model.VastMediaFile

/** Sort key that puts progressive files ahead of streaming ones and ones that say neither. */
internal object ProgressiveFirst : (VastMediaFile) -> Boolean {
    override fun invoke(file: VastMediaFile): Boolean = file.delivery != Delivery.PROGRESSIVE
}

/** Sort key that puts H.264 files ahead of other or unnamed codecs. */
internal object CodecRank : (VastMediaFile) -> Boolean {
    override fun invoke(file: VastMediaFile): Boolean =
        file.codec?.lowercase()?.let { "avc1" in it || "h264" in it } != true
}

/** Sort key that puts the highest bitrate first; a file without one comes last. */
internal object BitrateRank : (VastMediaFile) -> Int {
    override fun invoke(file: VastMediaFile): Int = -(file.bitrate ?: 0)
}
