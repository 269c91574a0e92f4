package com.draterex.app

/**
 * Tracks how long the same session step has been waiting, for up to [graceMs].
 */
class AdaptiveMatchWait(private val graceMs: Long = 800) {
    private var epoch = -1L
    private var index = -1
    private var since = 0L

    /** True while the current step is still within its grace period. */
    fun shouldWait(session: Long, step: Int, now: Long): Boolean {
        // A new session or step restarts the wait.
        if (session != epoch || step != index) {
            epoch = session
            index = step
            since = now
        }
        // With the default 800 ms, a step first seen at 1000 waits until 1799 and stops waiting
        // from 1800.
        return now - since < graceMs
    }
}
