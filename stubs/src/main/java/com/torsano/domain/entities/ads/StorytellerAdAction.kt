// Stand-in for the host SDK's ad action: what a tap on the ad opens.
package com.torsano.domain.entities.ads

data class StorytellerAdAction(val type: Type, val destination: String, val label: String?) {
    enum class Type { WEB, IN_APP, EXTERNAL_APP, STORE }

    companion object {
        fun createWebAction(destination: String, label: String?) = StorytellerAdAction(Type.WEB, destination, label)
        fun createInAppAction(destination: String, label: String?) = StorytellerAdAction(Type.IN_APP, destination, label)
        fun createExternalAppAction(destination: String, label: String?) = StorytellerAdAction(Type.EXTERNAL_APP, destination, label)
        fun createStoreAction(storeId: String, label: String?) = StorytellerAdAction(Type.STORE, storeId, label)
    }
}
