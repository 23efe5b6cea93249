// Stand-in for the host SDK's ad slot: one place in the player that an ad may fill.
package com.torsano.domain.ads.ports

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class AdSlot(
    val id: String,
    val cancellationSignal: CompletableJob = Job(),
    val onIntendedPlayheadReached: Flow<Unit> = MutableSharedFlow(replay = 1),
    var filledByModule: Any? = null,
)
