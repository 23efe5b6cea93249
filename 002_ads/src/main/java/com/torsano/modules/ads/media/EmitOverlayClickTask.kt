/*
 * Emits an overlay click action and suspends until the shared flow accepts it, so the log line
 * runs only after emission.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.modules.ads.logger.DelegatingLogger
import kotlinx.coroutines.flow.MutableSharedFlow

internal class EmitOverlayClickTask(
    private val actions: MutableSharedFlow<StorytellerGamAdAction>,
    private val action: StorytellerGamAdAction,
) {
    suspend fun run() {
        actions.emit(action)
        DelegatingLogger.info("Overlay clicked")
    }
}
