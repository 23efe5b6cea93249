// Stand-in for the host SDK's player actions, which the host hands to an ad, and the events an ad
// sends back on the same flows.
package com.torsano.domain.ads.entities

open class StorytellerPlayerAction {
    object Play : StorytellerPlayerAction()
    object IDLE : StorytellerPlayerAction()
    object Transition : StorytellerPlayerAction()
    object Destroyed : StorytellerPlayerAction()
    object HideCTA : StorytellerPlayerAction()
    data class Pause(val isCurrent: Boolean = true) : StorytellerPlayerAction()
    data class Finished(val id: String = "") : StorytellerPlayerAction()
    data class Restart(val id: String = "") : StorytellerPlayerAction()
    data class Changed(val id: String = "") : StorytellerPlayerAction()
    data class MuteStateChanged(val isMuted: Boolean) : StorytellerPlayerAction()
    data class MuteButtonEnabled(val isEnabled: Boolean) : StorytellerPlayerAction()
}
