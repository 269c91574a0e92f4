package com.draterex.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

// Deferred tasks keyed per owner; posting a key replaces any earlier task
// with the same key, and a task only runs if its ticket is still current.
class UssdOwnedTasks(val owner: String, private val handler: Handler) {
    private val book = OwnedTaskBook()
    private val pending = mutableMapOf<String, Runnable>()

    /**
     * Every instance stays listed for counts().
     */
    init { instances.add(this) }

    fun post(key: String, delay: Long = 0L, action: () -> Unit) {
        // The pending map is unsynchronized, so every call must be on the handler's looper.
        check(Looper.myLooper() == handler.looper)
        // Cancelling first removes the earlier runnable from the handler before its ticket is
        // replaced.
        cancel(key)
        val ticket = book.replace(key)
        val runnable = Runnable {
            if (book.take(key, ticket)) {
                // Removed before the action runs, so the action can repost the same key.
                pending.remove(key)
                action()
            }
        }
        pending[key] = runnable
        handler.postDelayed(runnable, delay.coerceAtLeast(0L))
    }

    fun cancel(key: String) {
        check(Looper.myLooper() == handler.looper)
        book.cancel(key)
        pending.remove(key)?.let(handler::removeCallbacks)
    }

    fun count() = book.size()

    companion object {
        private val instances = CopyOnWriteArrayList<UssdOwnedTasks>()

        // Pending task count per owner, for diagnostics.
        fun counts(): Map<String, Int> = instances.associate { it.owner to it.count() }
    }
}
