package com.draterex.app

import java.util.concurrent.atomic.AtomicBoolean

/** Runs [release] at most once, however often [finish] is called. */
class BroadcastCompletion(
    private val release: () -> Unit,
) {
    private val finished = AtomicBoolean(false)

    fun finish() {
        // compareAndSet lets only the first caller, on any thread, run release. If release throws,
        // later calls still skip it.
        if (finished.compareAndSet(false, true)) release()
    }
}
