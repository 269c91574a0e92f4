/*
 * Runs foreground USSD requests one at a time on the main looper. enqueue stores a request under
 * its key and schedules drain. drain cancels requests whose valid check fails and waits 250 ms
 * while another USSD flow is busy. Otherwise it starts the key that order hands out, and the
 * request's finish callback releases the slot and drains again.
 */
package com.draterex.app

import android.os.Handler
import android.os.Looper

/** Runs queued foreground USSD requests one at a time on the main thread. */
object ForegroundUssdQueue {
    private data class Request(
        val key: String,
        val priority: Int,
        val valid: () -> Boolean,
        val cancel: () -> Unit,
        val run: (() -> Unit) -> Unit
    )

    private val handler = Handler(Looper.getMainLooper())
    private val pending = mutableMapOf<String, Request>()
    private val order = ForegroundUssdOrder<String>()
    private var running = false

    val busy: Boolean get() = order.busy

    fun enqueue(
        key: String,
        priority: Int,
        valid: () -> Boolean,
        cancel: () -> Unit,
        run: (() -> Unit) -> Unit
    ): Boolean {
        // Callers must be on the main thread, because pending, order and running are changed
        // without locking.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!order.add(key, priority)) return false
        pending[key] = Request(key, priority, valid, cancel, run)
        handler.post { drain() }
        return true
    }

    private fun drain() {
        // Only one request runs at a time; its finish callback posts the next drain.
        if (running) return
        pending.values.filterNot { it.valid() }.forEach {
            pending.remove(it.key)
            order.remove(it.key)
            it.cancel()
        }
        if (pending.isEmpty()) {
            ExpressUssd.drain()
            AutomaticUssd.drain()
            return
        }
        val otherFlowActive = AutomaticUssd.busy ||
            ExpressUssd.busy ||
            AccountUssd.busy ||
            AdaptiveLearning.blocked ||
            UssdSession.onEnd != null
        if (otherFlowActive) {
            AutomaticUssd.drain()
            handler.postDelayed({ drain() }, 250)
            return
        }
        val key = order.take(false) ?: return
        val request = pending.remove(key) ?: return
        running = true
        var completed = false
        // The finish callback takes effect only once, so a repeated call cannot complete the key
        // twice or start a second request.
        request.run {
            if (completed) return@run
            completed = true
            order.complete(key)
            running = false
            handler.post { drain() }
        }
    }
}
