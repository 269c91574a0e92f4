/*
 * A one-shot state machine for a readiness check that starts at Checking at time started. Only the
 * first response, fail or timeout received while Checking changes the state. ready needs Ready,
 * the same selection and time still left, and claim turns Ready into Claimed once, so a second
 * claim returns false.
 */
package com.draterex.app

class TokenPreflightPolicy(
    private val started: Long,
    private val timeoutMs: Long = 30_000L
) {
    enum class State { Checking, Ready, Blocked, Unresolved, Claimed }

    var state = State.Checking
        private set

    fun response(recognised: Boolean, sameSelection: Boolean, now: Long) {
        if (state != State.Checking) return
        state = when {
            // A late response becomes Unresolved even when recognised. For example, started 0 and
            // now 30_000 reaches the 30_000 limit.
            now - started >= timeoutMs -> State.Unresolved
            recognised && sameSelection -> State.Ready
            else -> State.Blocked
        }
    }

    fun fail() {
        if (state == State.Checking) state = State.Blocked
    }

    fun timeout(now: Long) {
        if (state == State.Checking && now - started >= timeoutMs) {
            state = State.Unresolved
        }
    }

    /**
     * Ready can expire: with started 0 and now 30_000 this is false, although the state stays
     * Ready.
     */
    fun ready(sameSelection: Boolean, now: Long) =
        state == State.Ready && sameSelection && now - started < timeoutMs

    fun claim(sameSelection: Boolean, now: Long) =
        ready(sameSelection, now).also { if (it) state = State.Claimed }
}
