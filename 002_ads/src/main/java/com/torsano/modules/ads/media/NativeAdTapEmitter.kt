/*
 * Sends an action-button tap for one ad into its registered view-state flow, and does nothing if
 * none is registered.
 */
package com.torsano.modules.ads.media

import com.torsano.domain.ads.entities.StorytellerGamAdAction

internal class NativeAdTapEmitter(
    private val registry: NativeAdLayoutController,
    private val adId: String,
) {
    suspend fun emit() {
        registry.viewStates[adId]?.emit(
            StorytellerGamAdAction.NativeAdActionButtonTapped(adId)
        )
    }
}
