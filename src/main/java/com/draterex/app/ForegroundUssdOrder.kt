package com.draterex.app

/**
 * Dispatches queued carrier calls one at a time; the pending entry with the lowest priority value
 * is taken first.
 */
class ForegroundUssdOrder<T> {
    private data class Entry<T>(val value: T, val priority: Int)

    private var active: T? = null
    private val pending = mutableListOf<Entry<T>>()

    val busy: Boolean get() = active != null || pending.isNotEmpty()

    fun add(value: T, priority: Int): Boolean {
        // A value already active or pending is refused, so one call is never queued twice.
        if (active != value && pending.none { it.value == value }) {
            pending += Entry(value, priority)
            return true
        }
        return false
    }

    fun values(): List<T> = pending.map { it.value }

    fun remove(value: T) {
        pending.removeAll { it.value == value }
    }

    fun take(carrierBusy: Boolean): T? {
        // Only one call is active at a time, and nothing starts while the carrier is busy.
        if (carrierBusy || active != null) return null
        // On equal priorities the earliest added entry wins.
        val next = pending.minByOrNull { it.priority } ?: return null
        pending.remove(next)
        active = next.value
        return next.value
    }

    /** Release the active lane only for the call that owned it. */
    fun complete(value: T): Boolean {
        if (active != value) return false
        active = null
        return true
    }
}
