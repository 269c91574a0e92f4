package com.draterex.app

/** One authorised polling loop may launch one normal-USSD session. */
class AccountUssdAttempt(private val created: Long) {
    private val quiet = UssdDialogBoundary(500L)
    var launched = false; private set
    fun claim(absent: Boolean, now: Long): Boolean {
        // Launch is claimed once, within 8 s of creation, after 500 ms without a dialog.
        if (launched || now - created > 8_000 || !quiet.ready(absent, now)) return false
        launched = true; return true
    }
}
