/*
 * Decides whether a coordinated USSD launch for a reference may proceed by passing ownership and
 * the observed carrier dialog state to ExternalUssdBoundary. While the app owns a session or run,
 * cleanup timing is reset and the state is Unknown. Otherwise it first tries to dismiss a late
 * carrier result and then asks the service to cancel an external dialog. Cleanup timing is reset
 * once a launch is granted.
 */
package com.draterex.app

import android.os.SystemClock

// Couples carrier-cleanup safety to the single coordinated launch gate.
object UssdLaunchGuard {
    private val boundary = ExternalUssdBoundary()
    private val cleanup = UssdCleanupRecovery()
    /**
     * Cleanup progress belongs to the last reference seen here; a different reference restarts it.
     */
    private var cleanupReference = ""

    // True while any part of the app owns a USSD session or run.
    fun owned(): Boolean =
        ForegroundUssdQueue.busy || AutomaticUssd.hasActiveAttempt || ExpressUssd.busy ||
            UssdSession.onEnd != null || UssdSession.steps.isNotEmpty() ||
            AdaptiveLearning.blocked || AccountUssd.busy || TokenRun.busy ||
            TokenTransfer.busy || AirtimeBalance.busy ||
            RemoteTokenPurchase.busy

    fun ready(reference: String): Boolean {
        if (owned()) {
            cleanup.reset()
            return boundary.ready(reference, owned = true, ExternalUssdState.Unknown, SystemClock.elapsedRealtime())
        }
        if (cleanupReference != reference) {
            cleanupReference = reference
            cleanup.reset()
        }
        val now = SystemClock.elapsedRealtime()
        val service = AutomaticUssd.service
        if (service?.dismissLateCarrierResult() == true)
            return boundary.ready(reference, owned = false, ExternalUssdState.Present, now)
        // A missing service or any thrown exception both become Unknown, and cancelling is
        // requested only when the cleanup timer allows it.
        val state = runCatching {
            AutomaticUssd.service?.cancelExternalUssdDialog(cancel = cleanup.cancelDue(now)) ?: ExternalUssdState.Unknown
        }.getOrDefault(ExternalUssdState.Unknown)
        // The clock is read again because the cancel call before it takes time.
        val granted = boundary.ready(reference, owned = false, state, SystemClock.elapsedRealtime())
        if (granted) cleanup.reset()
        return granted
    }
}
