// Stand-in for the host SDK's capability port: which provider a module is.
package com.torsano.domain.ads.ports

import com.torsano.Storyteller.StorytellerAdProvider

interface StorytellerAdProviderCapability {
    val adProvider: StorytellerAdProvider
    val googleAdSource: StorytellerGoogleAdSource?
}
