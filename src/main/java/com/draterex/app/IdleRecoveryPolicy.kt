/*
 * Allows recovery only with no active session, claim or training.
 */
package com.draterex.app

object IdleRecoveryPolicy {
    fun allowed(activeSessions: Int, claimedAttempt: Boolean, training: Boolean) =
        activeSessions == 0 && !claimedAttempt && !training
}
