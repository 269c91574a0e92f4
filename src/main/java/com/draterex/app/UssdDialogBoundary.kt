package com.draterex.app

/** Reports ready once the dialog has stayed absent for at least quietMs. */
class UssdDialogBoundary(private val quietMs: Long = 250) {
    private var absentSince: Long? = null

    fun ready(absent: Boolean, now: Long): Boolean {
        if (!absent) { absentSince = null; return false }
        // The first absent call starts the timer, so any present sighting restarts the wait.
        return now - (absentSince ?: now.also { absentSince = it }) >= quietMs
    }

    fun reset() { absentSince = null }
}
