/*
 * Pure connection rules: eligible needs all four conditions met; failures clamp to 0–4, so retries
 * wait 1.5, 3, 6, 12, then 24 s.
 */
package com.draterex.app

object RemoteConnectionPolicy {
    fun eligible(
        enabled: Boolean,
        accountMatches: Boolean,
        signedIn: Boolean,
        blocked: Boolean,
    ) = enabled && accountMatches && signedIn && !blocked

    // Exponential backoff from 1.5 s, capped at 30 s.
    fun retryMillis(failures: Int): Long =
        (1500L shl failures.coerceIn(0, 4)).coerceAtMost(30_000L)
}
