/*
 * Sort key returning a file's first equal index in sourceList, or -1 when absent.
 */
package com.torsano.modules.vast.selection

import com.torsano.modules.vast.model.VastMediaFile

internal class IndexInSourceList(private val sourceList: List<VastMediaFile>) :
    (VastMediaFile) -> Int {
    override fun invoke(p: VastMediaFile): Int = sourceList.indexOf(p)
}
