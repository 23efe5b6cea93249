/*
 * Pushes one SwipeUp action into the shared flow; run suspends until the emit completes.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import kotlinx.coroutines.flow.MutableSharedFlow

class SwipeUpEmitter(
    private val flow: MutableSharedFlow<StorytellerGamAdAction>
) {
    suspend fun run() {
        flow.emit(StorytellerGamAdAction.SwipeUp)
    }
}
