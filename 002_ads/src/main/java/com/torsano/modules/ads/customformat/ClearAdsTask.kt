/*
 * Empties an AdCache as a suspending step, so callers run it inside a coroutine.
 */
package com.torsano.modules.ads.customformat

import kotlinx.coroutines.delay

internal class ClearAdsTask(
    private val owner: AdCache,
) {
    suspend fun run() {
        // Waits briefly, then destroys and drops every cached ad.
        delay(200L)
        owner.ads.values.forEach { it.destroy() }
        // Clearing comes after destroying so every ad is still in the map when it is destroyed.
        owner.ads.clear()
    }
}
