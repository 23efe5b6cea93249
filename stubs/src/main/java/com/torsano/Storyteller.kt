// Stand-in for the host SDK's Storyteller entry object (the program that loads these ad modules):
// only the members the modules call.
package com.torsano

object Storyteller {
    enum class StorytellerAdProvider { GAM, VAST }
}
