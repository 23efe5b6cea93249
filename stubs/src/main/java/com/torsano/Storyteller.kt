// Stand-in for the host SDK's Storyteller entry object (the program that loads these ad modules):
// only the members the modules call. The host sets the API key and the tracking options.
package com.torsano

object Storyteller {
    enum class StorytellerAdProvider { GAM, VAST }

    data class StorytellerEventTrackingOptions(val enableAdTracking: Boolean = true)

    @Volatile var eventTrackingOptions = StorytellerEventTrackingOptions()
    @Volatile var currentApiKey: String = ""
}
