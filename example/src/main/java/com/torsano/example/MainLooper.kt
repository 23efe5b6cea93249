package com.torsano.example

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as the host's main thread would, until [done] holds or [timeoutMs] passes.
 */
fun runMainLooperUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return true
}
