package com.draterex.app

/** Device-local limit for offline releases. */
object OfflineUnitPolicy {
    /**
     * Overuse yields 0: granted 5, used 7 gives 0, not -2.
     */
    fun remaining(granted: Long, used: Long): Long = (granted - used).coerceAtLeast(0)

    /** The grant never decreases: the larger of the old and received values wins. */
    fun mergeGrant(old: Long, received: Long): Long = maxOf(old, received)
}
