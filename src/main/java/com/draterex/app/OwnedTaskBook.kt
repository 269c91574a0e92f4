/*
 * Issues tickets per key, where each replace supersedes the key's older ticket. The methods are
 * synchronized on the instance.
 */
package com.draterex.app

class OwnedTaskBook {
    private var sequence = 0L
    private val tasks = mutableMapOf<String, Long>()

    @Synchronized
    fun replace(key: String): Long {
        sequence += 1
        tasks[key] = sequence
        return sequence
    }

    @Synchronized
    fun take(key: String, ticket: Long): Boolean {
        // A stale ticket fails: after replace("a") gives 1 and then 2, take("a", 1) returns false.
        if (tasks[key] != ticket) return false
        tasks.remove(key)
        return true
    }

    @Synchronized
    fun cancel(key: String) {
        tasks.remove(key)
    }

    @Synchronized
    fun clear() = tasks.clear()

    @Synchronized
    fun size(): Int = tasks.size
}
