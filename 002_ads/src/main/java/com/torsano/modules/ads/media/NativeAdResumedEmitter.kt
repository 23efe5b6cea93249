/*
 * Wraps a suspending send of the resume action onto a shared action flow.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import kotlinx.coroutines.flow.MutableSharedFlow

/** Emits [StorytellerGamAdAction.NativeAdResumed]. */
class NativeAdResumedEmitter(private val actionFlow: MutableSharedFlow<StorytellerGamAdAction>) {
    /**
     * Suspends rather than drops when the flow cannot take the event at once, so it needs a
     * coroutine.
     */
    suspend fun emitResumed() {
        actionFlow.emit(StorytellerGamAdAction.NativeAdResumed)
    }
}
