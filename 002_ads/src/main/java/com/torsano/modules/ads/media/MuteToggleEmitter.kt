/*
 * Emits a mute toggle carrying the stored muted value; emit may suspend, depending on the shared
 * flow's buffer settings.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction
import kotlinx.coroutines.flow.MutableSharedFlow

internal class MuteToggleEmitter(
    private val flow: MutableSharedFlow<StorytellerGamAdAction>,
    private val muted: Boolean,
) {
    suspend fun emit() {
        flow.emit(StorytellerGamAdAction.MuteStateToggled(muted))
    }
}
