package com.draterex.app

object CustomerHistoryPolicy {
    const val INTERVAL_MILLIS = 15 * 60 * 1000L

    /**
     * A blank owner never matches, not even a blank account. The cutoff itself counts as inside.
     */
    fun belongs(
        owner: String,
        account: String,
        recordedAt: Long,
        cutoff: Long,
    ): Boolean = owner.isNotBlank() &&
        owner.equals(account, ignoreCase = true) &&
        recordedAt >= cutoff

    // Also due when the clock has moved backwards since the last run.
    fun due(lastDone: Long, now: Long): Boolean = lastDone == 0L ||
        now < lastDone || now - lastDone >= INTERVAL_MILLIS
}
