// Stand-in for the host SDK's standard ads: a view the host shows, with the flows between them.
package com.torsano.domain.entities.ads

import android.view.View
import com.torsano.domain.ads.entities.StorytellerPlayerAction
import kotlinx.coroutines.flow.SharedFlow

sealed class StorytellerStandardAd {
    var onPaidEvent: ((StorytellerAdPaidEvent) -> Unit)? = null

    class BannerStandardAd(
        val id: String,
        val view: View,
        val playerActionFlow: SharedFlow<StorytellerPlayerAction>,
        val pollPlayerAction: (StorytellerPlayerAction) -> Unit,
        val hasVideo: Boolean,
        val disposer: () -> Unit,
    ) : StorytellerStandardAd()

    class NativeStandardAd(
        val instanceId: String,
        val adView: View,
        val viewStates: SharedFlow<Any>,
        val handleAdAction: (StorytellerPlayerAction) -> Unit,
        val isVideo: Boolean,
        val releaseAd: () -> Unit,
        val pageId: String?,
        val storyId: String?,
        val enableNativeControls: Boolean,
    ) : StorytellerStandardAd()
}
