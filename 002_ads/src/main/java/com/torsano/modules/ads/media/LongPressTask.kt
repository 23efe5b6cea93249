/*
 * Marks a long press as active on the host, announces it on the action flow, and then hides the
 * header.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.databinding.AdViewHolder as StoryAdViewHolder
import kotlinx.coroutines.flow.MutableSharedFlow

internal class LongPressTask(
    private val host: NativeAdLayoutController,
    private val actions: MutableSharedFlow<StorytellerGamAdAction>,
    private val holder: StoryAdViewHolder?,
) {
    suspend fun run() {
        host.longPressActive = true
        actions.emit(StorytellerGamAdAction.LongPress(true))
        DelegatingLogger.info("Long press detected")
        // A null holder throws here, after the flag is set and the action has already been
        // emitted.
        with(host) { holder!!.setHeaderAndActionVisibility(false) }
    }
}
