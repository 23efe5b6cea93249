/*
 * Wraps a suspending send of the end action onto a shared action flow.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import kotlinx.coroutines.flow.MutableSharedFlow

/** Emits [StorytellerGamAdAction.NativeAdEnd]. */
class NativeAdEndEmitter(private val actionFlow: MutableSharedFlow<StorytellerGamAdAction>) {
    /**
     * emit suspends while the flow's buffer is full instead of dropping, so call it from a
     * coroutine.
     */
    suspend fun emitEnd() {
        actionFlow.emit(StorytellerGamAdAction.NativeAdEnd)
    }
}
