/*
 * Times a cleanup phase: the first cancelDue call starts the clock; cancels are due from 2 s on,
 * at most once per second, and warningDue returns true once after 10 s, until reset.
 */
package com.draterex.app

class UssdCleanupRecovery {
    private var started: Long? = null
    private var nextCancel = 0L
    private var warned = false

    fun age(now: Long) = started?.let { (now - it).coerceAtLeast(0) } ?: 0L

    fun reset() {
        started = null
        nextCancel = 0
        warned = false
    }

    fun cancelDue(now: Long): Boolean {
        val first = started ?: now.also { started = it }
        if (now - first >= 2_000 && now >= nextCancel) {
            nextCancel = now + 1_000
            return true
        }
        return false
    }

    fun warningDue(now: Long): Boolean {
        val first = started ?: return false
        return !warned && now - first >= 10_000 && true.also { warned = it }
    }
}
