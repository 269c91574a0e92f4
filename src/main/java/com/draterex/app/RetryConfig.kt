/*
 * Holds the user's retry settings for each failure kind. allows requires the master enabled flag
 * plus that kind's own flag, and AdaptiveMismatch needs only enabled. limit gives the retry count
 * for a kind.
 */
package com.draterex.app

data class RetryConfig(
    val enabled: Boolean = false,
    val connections: Boolean = true,
    val timeouts: Boolean = false,
    val unrecognised: Boolean = false,
    val timeoutSeconds: Int = 10,
    val unrecognisedSeconds: Int = 30,
    val timeoutRetries: Int = 4,
    val unrecognisedRetries: Int = 4,
    val serviceUnavailable: Boolean = false,
    val serviceSeconds: Int = 30,
    val serviceRetries: Int = 4
) {
    fun allows(kind: RetryKind): Boolean = enabled && when (kind) {
        RetryKind.Connection -> connections
        RetryKind.Timeout -> timeouts
        RetryKind.Unrecognised -> unrecognised
        RetryKind.ServiceUnavailable -> serviceUnavailable
        RetryKind.AdaptiveMismatch -> true
    }

    /**
     * Connection is fixed at 4 and AdaptiveMismatch at 1; others are clamped, so timeoutRetries 0
     * gives 1 and 250 gives 100.
     */
    fun limit(kind: RetryKind): Int = when (kind) {
        RetryKind.Connection -> 4
        RetryKind.Timeout -> timeoutRetries.coerceIn(1, 100)
        RetryKind.Unrecognised -> unrecognisedRetries.coerceIn(1, 100)
        RetryKind.ServiceUnavailable -> serviceRetries.coerceIn(1, 100)
        RetryKind.AdaptiveMismatch -> 1
    }
}
