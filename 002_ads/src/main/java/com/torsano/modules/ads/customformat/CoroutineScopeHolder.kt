/*
 * Supplies a main-thread coroutine scope whose SupervisorJob stops one failing child from
 * cancelling the others.
 */
package com.torsano.modules.ads.customformat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class CoroutineScopeHolder {
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
}
