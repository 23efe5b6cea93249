// Stand-in for the host SDK's ad action: what a tap on the ad opens.
package com.torsano.domain.entities.ads

data class StorytellerAdAction(val type: Type, val destination: String, val label: String?) {
    enum class Type { WEB }

    companion object {
        fun createWebAction(destination: String, label: String?) = StorytellerAdAction(Type.WEB, destination, label)
    }
}
