/*
 * Emits an action without suspending. tryEmit returns false when the flow cannot take the value at
 * once, and that result is only logged, not retried.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import com.torsano.modules.ads.logger.DelegatingLogger
import kotlinx.coroutines.flow.MutableSharedFlow

internal class EmitEdgeClickTask(
    private val actions: MutableSharedFlow<StorytellerGamAdAction>,
    private val action: StorytellerGamAdAction,
) {
    fun run() {
        val emitted = actions.tryEmit(action)
        DelegatingLogger.info("Left edge clicked, emitted: $emitted")
    }
}
