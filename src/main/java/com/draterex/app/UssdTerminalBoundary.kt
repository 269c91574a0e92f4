package com.draterex.app

/**
 * Decides whether a USSD dialog has closed: closure is reported after a 500 ms
 * quiet gap, and the result is unconfirmed once the deadline has passed.
 */
class UssdTerminalBoundary(private val started: Long, private val limitMs: Long = 5_000L) {
    private val quiet = UssdDialogBoundary(500L)

    enum class Result { Waiting, Closed, Unconfirmed }

    fun observe(absent: Boolean?, now: Long): Result = when {
        // The deadline is checked first, so a quiet gap reached after it still gives Unconfirmed.
        now - started >= limitMs -> Result.Unconfirmed
        // Only a definite absence counts; null is treated as present.
        quiet.ready(absent == true, now) -> Result.Closed
        else -> Result.Waiting
    }
}
