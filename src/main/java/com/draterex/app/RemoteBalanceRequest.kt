/*
 * Stores one remote balance-refresh request per account email in private preferences, moving from
 * pending to inflight to a result message. request marks it pending and calls drain, which starts
 * the airtime refresh only when no gate or other USSD job blocks it; otherwise request resumes the
 * express and automatic USSD queues.
 */
package com.draterex.app

import android.content.Context

object RemoteBalanceRequest {
    private fun prefs(c: Context) = c.getSharedPreferences("remote_balance_request", Context.MODE_PRIVATE)
    /**
     * A request saved for another account reads as not pending.
     */
    fun pending(c: Context) = prefs(c).getBoolean("pending", false) &&
        prefs(c).getString("account", "") == AccountSession.email(c)
    fun message(c: Context) =
        if (prefs(c).getString("account", "") == AccountSession.email(c))
            prefs(c).getString("message", "").orEmpty()
        else ""

    fun request(c: Context) {
        // commit is synchronous and check throws on failure, so drain sees the pending flag.
        check(prefs(c).edit()
            .putBoolean("pending", true)
            .putString("account", AccountSession.email(c))
            .putString("message", "Waiting for the current USSD session")
            .commit())
        if (!drain(c)) {
            ExpressUssd.resume(c)
            AutomaticUssd.drain()
        }
    }

    fun completed(c: Context, result: String) {
        // With no refresh in flight, the message is left unchanged.
        if (prefs(c).getBoolean("inflight", false)) {
            prefs(c).edit()
                .putBoolean("inflight", false)
                .putString("message", result)
                .apply()
        }
    }

    // Starts the balance refresh only when no other USSD work is running; returns true while it is in flight.
    fun drain(c: Context): Boolean {
        if (!pending(c) || AppProcessing.stopped(c) || AppDevice.blocked(c) ||
            !RemoteAccess.enabled(c) || NetworkRecovery.waiting(c)
        ) return false
        if (TokenRun.busy || AutomaticUssd.busy ||
            ExpressUssd.busy || TokenTransfer.busy || AirtimeBalance.busy
        ) return false
        check(prefs(c).edit()
            .putBoolean("pending", false)
            .putBoolean("inflight", true)
            .putString("message", "Refreshing…")
            .commit())
        AirtimeBalance.refresh(c)
        // A refresh that finishes at once is recorded here; otherwise inflight stays set until
        // completed runs.
        if (!AirtimeBalance.busy) completed(c, AirtimeBalance.message)
        return AirtimeBalance.busy
    }
}
