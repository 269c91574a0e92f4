package com.draterex.app

/** Grants a requested refresh while idle and not reading the tree, at most once per cooldown. */
class IdleUssdRefreshPolicy(private val cooldown: Long = 120_000L) {
    private var pending = false
    private var lastRefresh: Long? = null

    @Synchronized
    fun request() {
        pending = true
    }

    @Synchronized
    fun take(now: Long, idle: Boolean, readingTree: Boolean): Boolean {
        // A denied request stays pending, so a later call can still grant it.
        if (!pending || !idle || readingTree) return false
        val last = lastRefresh
        // The cooldown counts from the last granted refresh, and the first refresh is never
        // delayed.
        if (last != null && now - last < cooldown) return false
        pending = false
        lastRefresh = now
        return true
    }
}
