// Stand-in for the host SDK's user activity event.
package com.torsano.domain.entities

import android.view.View

data class StorytellerUserActivity(
    val adId: String? = null,
    val adView: View? = null,
) {
    enum class EventType {
        OPENED_AD,
        STARTED_PLAYING_AD,
        CLICKED_AD,
        AD_PAGE_FIRST_QUARTER,
        AD_PAGE_MID,
        AD_PAGE_THIRD,
        AD_PAGE_COMPLETE,
        MUTED_AD,
        UNMUTED_AD,
        PAUSED_AD_PAGE,
        RESUMED_AD_PAGE,
        SKIPPED_AD,
        DISMISSED_AD,
        DISMISSED_STORY,
        DISMISSED_CLIP,
        AD_ACTION_BUTTON_TAPPED,
        FADE_IN,
        FADE_OUT,
    }
}
