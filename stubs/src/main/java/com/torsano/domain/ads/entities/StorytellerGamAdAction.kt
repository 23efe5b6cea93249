// Stand-in for the host SDK's ad events: what an ad tells the host on its flow.
package com.torsano.domain.ads.entities

sealed class StorytellerGamAdAction : StorytellerPlayerAction() {
    data class BannerAdActionButtonTapped(val id: String) : StorytellerGamAdAction()
    data class NativeAdActionButtonTapped(val id: String) : StorytellerGamAdAction()
    data class LongPress(val isPressed: Boolean) : StorytellerGamAdAction()
    data class MuteStateToggled(val isMuted: Boolean) : StorytellerGamAdAction()
    object NativeAdPaused : StorytellerGamAdAction()
    object NativeAdResumed : StorytellerGamAdAction()
    object NativeAdVideoLooped : StorytellerGamAdAction()
    object NativeAdEnd : StorytellerGamAdAction()
    object NextPage : StorytellerGamAdAction()
    object PreviousPage : StorytellerGamAdAction()
    object SwipeUp : StorytellerGamAdAction()
}
