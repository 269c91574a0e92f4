/*
 * Runs queued sales as carrier USSD sessions driven through the accessibility service, one attempt
 * at a time. enqueue marks a sale Queued, or hands it to ExpressUssd when the advanced setting is
 * off, and calls drain. drain first closes any carrier dialog left by the previous attempt, then
 * passes a long chain of busy, policy and permission gates before dialing the offer's start code
 * on the chosen SIM. The running attempt is tracked by active plus shared UssdSession fields, and
 * UssdSession.onEnd routes its outcome to finish, which settles the sale, may requeue it, records
 * dialog cleanup and wakes the queue. A posted timeout and recoverOverdue both stop an attempt
 * past its deadline, and both first re-check that the same attempt is still running.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import android.widget.Toast

object AutomaticUssd {
    /**
     * Passed as the expected current status to store transitions and startUssd, so these strings
     * must match what the store saved.
     */
    const val QUEUED = "Queued for Advanced USSD"
    const val STARTED = "Advanced USSD started"

    /**
     * Assigned outside this object; enqueue and drain treat null as the accessibility service not
     * being connected, and drain uses it as the Context for dialing and dialog cleanup.
     */
    @Volatile
    var service: UssdAccessibilityService? = null

    /**
     * Records reference, phone and time for attempts that finish with a saved success message.
     */
    internal val lateResults = LateUssdResults()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs only after SalesStore is ready, and reads the execution preferences inside that
     * callback, so a late setting change still applies.
     */
    fun enqueue(context: Context, sale: Sale) {
        SalesStore.whenReady(context) {
        // When execution is stopped, the sale keeps whatever status it already has.
        if (context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE).getBoolean("stopped", false)) return@whenReady
        val store = SalesStore(context)
        if (!context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE).getBoolean("advanced", false)) {
            ExpressUssd.enqueue(context, sale)
            return@whenReady
        }
        val enabled = UssdSession.enabled(context)
        // With no connected service and the accessibility setting off, the sale goes straight to
        // review instead of waiting in the queue.
        val status = if (service == null && !enabled) "Needs review: enable USSD Accessibility assistance" else QUEUED
        // drain runs only when this call actually moved the sale to Queued; a refused transition
        // or a review status ends here.
        if (store.transition(sale.payment.reference, sale.status, status) && status == QUEUED) {
            drain()
            if (service == null) {
                // Fifteen-second watchdog: if the service still has not connected, the sale is
                // moved from Queued to review, so it does not sit waiting silently.
                tasks.post("connect:${sale.payment.reference}", 15_000L) {
                    if (service == null) {
                        store.transition(sale.payment.reference, QUEUED, "Needs review: Accessibility is enabled but not connected. Turn Bingwa Pilot USSD assistance off and on in Accessibility settings.")
                    }
                }
            }
        }
        }
    }

    private fun wakeQueue() {
        // Posted under one key rather than called directly, so both queues get their turn later on
        // the main thread instead of re-entering from inside finish or reject.
        tasks.post("drain") {
            drain()
            ExpressUssd.drain()
        }
    }

    /**
     * Reference of the running attempt, set after startUssd succeeds and cleared early in finish;
     * the timeout and overdue closures compare against it to confirm they still own the attempt.
     */
    @Volatile
    private var active: String? = null

    internal val hasActiveAttempt: Boolean get() = active != null

    internal val activeReference: String? get() = active

    /**
     * Packages of a carrier dialog that must be closed before the next sale starts; a non-empty
     * set makes busy true and sends drain into cleanup.
     */
    private var interruptedPackages = emptySet<String>()
    private val dialogBoundary = UssdDialogBoundary()
    private val cleanupRecovery = UssdCleanupRecovery()
    internal val cleanupPending: Boolean get() = interruptedPackages.isNotEmpty()
    internal fun cleanupAge(now: Long): Long = cleanupRecovery.age(now)

    /**
     * Starts at -1 so the first epoch counts; overdue recovery then acts at most once per
     * UssdSession epoch.
     */
    private var overdueEpoch = -1L

    internal fun recoverOverdue(context: Context, now: Long) {
        if (!UssdDeadlineRecovery.overdue(
                now = now,
                deadline = UssdSession.deadline,
                active = active != null,
                completing = UssdSession.completionPending
            )
        ) return
        val reference = active ?: return
        val epoch = UssdSession.epoch
        // A repeated call for the same epoch returns here, even while the capture is still
        // pending.
        if (overdueEpoch == epoch) return
        overdueEpoch = epoch
        // Without an end callback there is no session left to stop.
        val callback = UssdSession.onEnd ?: return
        UssdPerformance.observe("overdue_session_recovery", 1)
        val capture: () -> Unit = {
            // Only stop the session if it is still the same overdue attempt.
            if (active == reference && UssdSession.epoch == epoch &&
                UssdSession.onEnd === callback && !UssdSession.completionPending) {
                // A blank response gets timeout text, so completion and retry classification still
                // see a reason.
                if (UssdSession.terminalResponse.isBlank()) {
                    UssdSession.terminalResponse = "USSD request timeout."
                }
                val status = timeoutOutcome(
                    context,
                    reference,
                    "Needs review: overdue USSD session stopped; check carrier result"
                )
                // confirmCancel is true here, so the close may confirm the carrier's cancel
                // prompt, unlike the plain timeout path.
                service?.closeCurrentUssdDialog(confirmCancel = true)
                UssdSession.cancel(status)
            }
        }
        // The closure runs through the service's capture when one is connected, otherwise
        // immediately.
        service?.captureBeforeTimeout(capture) ?: capture()
    }

    internal fun activeSale(context: Context): Sale? =
        active?.let { SalesStore(context).find(it) }

    /**
     * Turns a timeout into "Fulfilled" when the sale already holds a saved success message,
     * completing it if it is still Started; otherwise returns the given fallback status.
     */
    private fun timeoutOutcome(
        context: Context,
        reference: String,
        fallback: String
    ): String {
        val store = SalesStore(context)
        // A failed lookup is treated like a missing sale and yields the fallback.
        val sale = runCatching { store.find(reference) }.getOrNull()
        if (sale == null || !VerificationPolicy.hasSavedSuccess(sale)) return fallback
        // Write failures are only counted; "Fulfilled" is still returned, so the session ends as
        // fulfilled.
        runCatching {
            if (sale.status == STARTED) {
                store.completeUssd(reference, STARTED, "Fulfilled", UssdSession.terminalResponse)
            }
        }.onFailure { UssdPerformance.observe("saved_sms_completion_write_error", 1) }
        return "Fulfilled"
    }

    /**
     * Keyed tasks on the main looper; keys used here are "drain", "timeout", "retry",
     * "dialog-close", "external-dialog" and "connect:<reference>", and cancel removes by key.
     */
    private val tasks = UssdOwnedTasks("advanced", handler)
    /**
     * Set together in closeResolvedBySms and cleared together when drain finishes cleanup; while
     * pending, cleanup closes only the dialog matching this phone and reference.
     */
    @Volatile
    private var verifiedClosePending = false
    private var verifiedClosePhone = ""
    private var verifiedCloseReference = ""

    /**
     * Acts only when the sale is the running attempt and has one of the two listed statuses; of
     * those, only the multiple-attempts status goes on to close, and a Fulfilled sale returns with
     * no action.
     */
    internal fun resolvedBySms(reference: String) {
        val context = service ?: return
        val sale = SalesStore(context).find(reference) ?: return
        if (active != reference ||
            sale.status !in setOf(
                "Fulfilled",
                "Needs review: Safaricom confirmation matches multiple attempts"
            )) return
        if (sale.status == "Needs review: Safaricom confirmation matches multiple attempts") {
            closeResolvedBySms(reference)
            return
        }
    }

    /**
     * Re-checks the same conditions, because it reloads the sale itself.
     */
    private fun closeResolvedBySms(reference: String) {
        val context = service ?: return
        val sale = SalesStore(context).find(reference) ?: return
        if (active != reference ||
            sale.status !in setOf(
                "Fulfilled",
                "Needs review: Safaricom confirmation matches multiple attempts"
            )) return
        // Remember the customer and reference so the cleanup closes only this sale's dialog.
        UssdSession.interrupted = true
        verifiedClosePhone = sale.payment.phone
        verifiedCloseReference = reference
        // This flag makes drain's later cleanup call closeVerifiedUssdDialog with the phone and
        // reference saved above.
        verifiedClosePending = true
        context.beginSmsCloseCapture()
        context.closeVerifiedUssdDialog(
            packages = UssdSession.packages,
            expectedPhone = verifiedClosePhone,
            reference = verifiedCloseReference
        )
        // Ends the session with the sale's current status as its outcome.
        UssdSession.cancel(sale.status)
    }

    /**
     * Returns how many tasks were removed: with 3 queued tasks before and 2 after cancelling
     * "timeout", it returns 1; with an attempt running it removes nothing.
     */
    internal fun cleanIdleTasks(): Int {
        if (hasActiveAttempt) return 0
        val before = tasks.count()
        tasks.cancel("timeout")
        return before - tasks.count()
    }

    /**
     * True while adaptive learning blocks, an attempt is active, or a session callback or steps
     * are still set.
     */
    private val sessionBusy
        get() = AdaptiveLearning.blocked ||
            active != null || UssdSession.onEnd != null || UssdSession.steps.isNotEmpty()

    // A carrier dialog still waiting to be closed also keeps the automation busy.
    val busy get() = sessionBusy || interruptedPackages.isNotEmpty()

    /**
     * At most one sale is started per call; each early return leaves the sale queued, and later
     * wake-ups or posted tasks call drain again.
     */
    fun drain() {
        if (RemoteTokenPurchase.busy) return
        val context = service ?: return
        if (!SalesStore.ready(context)) {
            // Registered once under the "advanced-drain" key, so repeated calls before readiness
            // share one wake-up.
            SalesStore.whenReadyOnce(context, "advanced-drain") { drain() }
            return
        }
        if (sessionBusy || ExpressUssd.busy || AccountUssd.busy) return
        if (interruptedPackages.isNotEmpty()) {
            UssdHealthWatchdog.inspect(context)
            val now = SystemClock.elapsedRealtime()
            // Asked on each pass, so confirmCancel can become true once the cleanup has run long
            // enough.
            val dismissAllowed = cleanupRecovery.cancelDue(now)
            // A verified close targets only the dialog for the saved phone and reference;
            // otherwise the current dialog in the interrupted packages is closed.
            val closed = if (verifiedClosePending) {
                context.closeVerifiedUssdDialog(
                    packages = interruptedPackages,
                    expectedPhone = verifiedClosePhone,
                    reference = verifiedCloseReference,
                    recovery = true,
                    confirmCancel = dismissAllowed
                )
            } else {
                context.closeCurrentUssdDialog(
                    packages = interruptedPackages,
                    recovery = true,
                    confirmCancel = dismissAllowed
                )
            }
            // Queued work waits until the dialog boundary reports the carrier dialog gone.
            if (!dialogBoundary.ready(closed, SystemClock.elapsedRealtime())) {
                // The toast appears only when warningDue allows, so polling every 300 ms does not
                // repeat it each time.
                if (cleanupRecovery.warningDue(now)) {
                    UssdPerformance.observe("carrier_cleanup_needs_dismissal", 1)
                    Toast.makeText(
                        context,
                        "Android could not close the carrier dialog. Dismiss it to continue queued orders.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                tasks.post("dialog-close", 300) {
                    drain()
                    ExpressUssd.drain()
                }
                return
            }
            // Cleanup is done: every cleanup field is reset, so the next attempt starts with no
            // pending dialog.
            tasks.cancel("dialog-close")
            interruptedPackages = emptySet()
            verifiedClosePending = false
            verifiedClosePhone = ""
            verifiedCloseReference = ""
            dialogBoundary.reset()
            cleanupRecovery.reset()
        }
        // Remaining gates; any busy owner or pending remote job takes this turn and the sale stays
        // queued.
        if (ForegroundUssdQueue.busy) return
        if (AdaptiveLearning.blocksQueue()) return
        if (TokenRun.busy) return
        if (sessionBusy || ExpressUssd.busy || TokenTransfer.busy) return
        if (AirtimeBalance.busy) return
        if (RemoteTokenPurchase.busy) return
        if (RemoteAdaptiveTraining.drain(context)) return
        if (AppProcessing.stopped(context)) return
        if (RemoteBalanceRequest.drain(context)) return
        val store = SalesStore(context)
        val allQueued = store.loadQueued()
        tasks.cancel("retry")
        // Only the earliest future retry is scheduled: with retries due in 4 500 ms and 9 000 ms,
        // one drain is posted after 4 500 ms; the delay never drops below 1 ms.
        allQueued.filter { it.status == QUEUED && it.retryDueAt > System.currentTimeMillis() }
            .minOfOrNull { it.retryDueAt }?.let { due ->
                tasks.post("retry", (due - System.currentTimeMillis()).coerceAtLeast(1L)) { drain() }
            }
        val sale = FallbackPolicy.nextQueued(allQueued, QUEUED) ?: return
        // A queued sale already confirmed successful is completed without dialing.
        if (RetryPolicy.confirmedQueuedSuccess(sale)) {
            store.completeSuccessfulRetry(sale.payment.reference, QUEUED)
            wakeQueue()
            return
        }
        if (NetworkRecovery.waiting(context)) return
        UssdPerformance.preparing(sale.payment.reference)

        // Each rejection moves the sale from Queued to review with the reason and wakes the queue,
        // so the next sale is tried.
        fun reject(reason: String) {
            UssdPerformance.abandonPreparing()
            store.transition(
                sale.payment.reference,
                QUEUED,
                "Needs review: $reason"
            )
            wakeQueue()
        }

        if (sale.fallbackAttempted && CustomerEngagement.enabled(context)) {
            reject("turn off Customer engagement to run fallback")
            return
        }
        if (sale.retryDueAt > 0L) {
            val retryConfig = offerRetryConfig(context, sale)
            if (!pendingRetryAllowed(retryConfig, sale)) {
                reject("automatic retries disabled for this offer or limit reached")
                return
            }
            // Long waits are chunked: with 150 000 ms left, drain runs again after 60 000 ms and
            // rechecks.
            val remaining = sale.retryDueAt - System.currentTimeMillis()
            if (remaining > 0L) {
                tasks.post("retry", remaining.coerceAtMost(60_000L)) { drain() }
                return
            }
        }
        if (!tokenAccessAllowed(context)) {
            reject("access token inactive or expired; buy or renew a token")
            return
        }
        val permissions = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            reject("grant phone permissions in Settings")
            return
        }
        if (sale.payment.phone in CustomerPreferences.blocked(context)) {
            reject("customer is blocked")
            return
        }
        val currentRules = RuleStore(context).load()
        val matched = ManualOrder.matchedRule(sale, currentRules)
        if (matched == null) {
            reject(
                if (sale.fallbackAttempted) "selected fallback offer is missing, disabled or invalid"
                else "no unique active offer"
            )
            return
        }
        // Passes a wake callback; on null the sale's handling is left to queuedAccessRule, so only
        // preparation is abandoned.
        val rule = queuedAccessRule(context, store, sale, matched, currentRules) { wakeQueue() }
        if (rule == null) {
            UssdPerformance.abandonPreparing()
            return
        }
        if (!VerificationPolicy.ready(rule.verification)) {
            reject("save the offer verification message")
            return
        }
        val processingMode = ProcessingMode.read(context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE))
        // Adaptive runs only when the rule enables it and the mode is not Normal; in Express mode
        // a rule without adaptive is rejected.
        val adaptive = rule.adaptive.takeIf { it.enabled && processingMode != ProcessingMode.Normal }
        if (processingMode == ProcessingMode.Express && adaptive == null) {
            reject("visible USSD mode is off")
            return
        }
        // An untrained adaptive offer is marked Failed directly rather than sent to review.
        if (adaptive != null && !adaptive.ready(rule.ussdTemplate)) {
            UssdPerformance.abandonPreparing()
            store.completeUssd(
                sale.payment.reference,
                QUEUED,
                "Failed",
                "Adaptive USSD: train and save this offer before running it."
            )
            wakeQueue()
            return
        }
        val ussdPlan = UssdTemplatePlan.from(rule.ussdTemplate.trim(), sale.payment.phone, processingMode == ProcessingMode.Normal)
        if (ussdPlan == null) {
            reject("save a valid USSD template in Offers")
            return
        }
        val simHandle = SimAccountRouting.resolve(context)
        if (simHandle == null) {
            reject("choose the USSD call SIM in Settings")
            return
        }
        val dialer = UssdPackages.dialer(context).orEmpty()
        if (dialer.isBlank()) {
            reject("no default dialer")
            return
        }
        // Returns silently; the power helper is given the rule's session duration.
        if (!UssdRunPower.readyForAdvanced(context, UssdTimeout.durationMillis(rule))) return
        if (!UssdLaunchGuard.ready(sale.payment.reference)) {
            UssdPerformance.abandonPreparing()
            // Another dialog blocks launching, so the queue is polled every 300 ms until the guard
            // clears.
            tasks.post("external-dialog", 300) {
                drain()
                ExpressUssd.drain()
            }
            return
        }
        tasks.cancel("external-dialog")
        if (!TokenRun.prepare(context, sale) { drain() }) {
            UssdPerformance.abandonPreparing()
            return
        }
        // If the store refuses the Queued-to-Started move, the sale is not dialed.
        if (!store.startUssd(sale.payment.reference, QUEUED, STARTED, rule)) return
        UssdRunPower.begin(context, UssdTimeout.durationMillis(rule), background = true)
        TokenRun.claimed(context, sale.payment.reference)
        // Set only after the store has recorded Started, and before the session callback is
        // installed.
        active = sale.payment.reference
        UssdPerformance.started(context, "advanced", ussdPlan.replies.size)
        UssdSession.adaptive = adaptive
        UssdSession.adaptiveFailure = false
        // Each reply becomes a step with an empty prompt.
        UssdSession.steps = ussdPlan.replies.map { UssdStep("", it) }
        UssdSession.index = 0
        UssdSession.lastPrompt = ""
        UssdSession.successResponse = rule.successResponse
        UssdSession.customerPhone = sale.payment.phone
        // Uses cost when positive, otherwise amount: cost 0 and amount 5 000 give 5 000.
        UssdSession.expectedCostMinor = rule.costMinor.takeIf { it > 0L } ?: rule.amountMinor
        UssdSession.terminalResponse = ""
        UssdSession.terminalDialogClosed = false
        UssdSession.interrupted = false
        UssdSession.packages = UssdPackages.allowed(context)
        val sessionTimeout = UssdTimeout.durationMillis(rule)
        // The deadline uses elapsedRealtime, the same clock that recoverOverdue is passed and
        // compares against.
        UssdSession.deadline = SystemClock.elapsedRealtime() + sessionTimeout
        UssdSession.onEnd = { status -> finish(context, status) }
        // Kept so the timeout can check that onEnd is still this attempt's callback and not a
        // later one.
        val sessionCallback = UssdSession.onEnd
        val callLaunch = SystemClock.elapsedRealtime()
        runCatching {
            // Uri.encode turns "#" into "%23"; unencoded, it would start a URI fragment and cut
            // off the USSD code.
            context.startActivity(
                Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussdPlan.startCode)))
                    .putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, simHandle)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            // No carrier dialog opened, so the session is marked closed and ended with a review
            // status.
            UssdSession.terminalDialogClosed = true
            UssdSession.cancel("Needs review: Android could not start USSD")
        }
        UssdPerformance.observe("android_call_launch", SystemClock.elapsedRealtime() - callLaunch)
        val reference = sale.payment.reference
        // If the launch failure already settled the attempt, no timeout is posted.
        if (active != reference) return
        tasks.post("timeout", sessionTimeout) {
            if (active == reference && UssdSession.onEnd === sessionCallback) {
                val expire = {
                    if (active == reference && UssdSession.onEnd === sessionCallback &&
                        !UssdSession.completionPending
                    ) {
                        if (UssdSession.terminalResponse.isBlank()) {
                            UssdSession.terminalResponse = "USSD request timeout."
                        }
                        val uncertainStatus = timeoutOutcome(
                            context,
                            reference,
                            if (UssdSession.interrupted) "Needs review: connection problem"
                            else "Needs review: USSD timed out; check carrier result before retrying"
                        )
                        // Records whether the service closed the dialog; true only when a
                        // connected service returns true.
                        UssdSession.terminalDialogClosed =
                            service?.closeCurrentUssdDialog() == true
                        UssdSession.cancel(uncertainStatus)
                    }
                }
                service?.captureBeforeTimeout(expire) ?: expire()
            }
        }
    }

    /**
     * Called through UssdSession.onEnd. It clears the attempt and runs a cascade: ambiguous
     * verification, saved success, adaptive failure, engagement, reschedule, fallback, already
     * fulfilled, waiting for verification, and finally retry or a saved outcome. The first branch
     * that applies returns.
     */
    private fun finish(context: Context, outcome: String) {
        var finalStatus = outcome
        val reference = active ?: return
        tasks.cancel("timeout")
        UssdPerformance.ended(outcome == "Fulfilled")
        active = null
        // Dialog cleanup for this session's packages is queued by default; later branches may set
        // it again when the dialog stayed open.
        interruptedPackages = UssdSession.packages
        dialogBoundary.reset()
        cleanupRecovery.reset()
        UssdRunPower.end()
        TokenRun.finished(reference)
        try {
            val sale = SalesStore(context).find(reference)
            // An ambiguous verification saves the outcome exactly as reported.
            if (sale?.verificationAmbiguous == true) {
                SalesStore(context).completeUssd(reference, STARTED, outcome, UssdSession.terminalResponse)
                return
            }
            if (sale != null && VerificationPolicy.hasSavedSuccess(sale)) {
                // A saved success is remembered and the sale marked Fulfilled if still Started,
                // whatever the session outcome was.
                lateResults.remember(reference, sale.payment.phone, SystemClock.elapsedRealtime())
                if (sale.status == STARTED) {
                    SalesStore(context).completeUssd(reference, STARTED, "Fulfilled", UssdSession.terminalResponse)
                }
                return
            }
            if (UssdSession.adaptiveFailure) {
                // Adaptive failures are retried only when the carrier dialog closed; otherwise the
                // sale is Failed and the open dialog is queued for cleanup.
                if (UssdSession.terminalDialogClosed && queueRetry(context, reference, STARTED, "Failed", UssdSession.terminalResponse, QUEUED)) {
                    wakeQueue()
                    return
                }
                SalesStore(context).completeUssd(reference, STARTED, "Failed", UssdSession.terminalResponse)
                if (!UssdSession.terminalDialogClosed) interruptedPackages = UssdSession.packages
                wakeQueue()
                return
            }
            // Engagement, rescheduling, fallback and the later retry all requeue only when the
            // carrier dialog closed.
            if (UssdSession.terminalDialogClosed &&
                CustomerEngagement.begin(context, reference, STARTED, UssdSession.terminalResponse)
            ) {
                wakeQueue()
                return
            }
            if (UssdSession.terminalDialogClosed && queueAutoReschedule(context, reference, STARTED, UssdSession.terminalResponse)) {
                wakeQueue()
                return
            }
            if (UssdSession.terminalDialogClosed && queueFallback(context, reference, STARTED, UssdSession.terminalResponse, QUEUED)) {
                wakeQueue()
                return
            }
            // A response that already names a fallback forces "Failed".
            if (FallbackPolicy.alreadyRecommended(UssdSession.terminalResponse, UssdSession.customerPhone)) {
                finalStatus = "Failed"
            }
            val verificationSale = SalesStore(context).find(reference)
            // If the sale was fulfilled meanwhile, its status is left alone.
            if (verificationSale?.status == "Fulfilled") {
                if (!UssdSession.terminalDialogClosed) {
                    interruptedPackages = UssdSession.packages
                }
                wakeQueue()
                return
            }
            // While verification should wait, the outcome is saved as is and no retry is queued.
            if (verificationSale != null &&
                VerificationPolicy.shouldWait(verificationSale, finalStatus, UssdSession.terminalResponse)
            ) {
                SalesStore(context).completeUssd(reference, STARTED, finalStatus, UssdSession.terminalResponse)
                if (!UssdSession.terminalDialogClosed) {
                    interruptedPackages = UssdSession.packages
                }
                wakeQueue()
                return
            }
            if (!UssdSession.terminalDialogClosed ||
                !queueRetry(context, reference, STARTED, finalStatus, UssdSession.terminalResponse, QUEUED)) {
                val current = SalesStore(context).find(reference)
                val exhaustedRetry = current != null &&
                    RetryPolicy.exhausted(
                        current,
                        finalStatus,
                        UssdSession.terminalResponse,
                        offerRetryConfig(context, current)
                    )
                // Connection, timeout and service-unavailable kinds count as recovery cases.
                val recoveryKind =
                    RetryPolicy.kind(finalStatus, UssdSession.terminalResponse, UssdSession.customerPhone) in
                    setOf(RetryKind.Connection, RetryKind.Timeout, RetryKind.ServiceUnavailable)
                // Either an exhausted retry or a recovery kind saves "Failed"; for example, a
                // connection-type outcome with no retry queued is stored as Failed instead of the
                // review text.
                val persistedStatus = if (exhaustedRetry || recoveryKind) "Failed" else finalStatus
                val saved = SalesStore(context).completeUssd(reference, STARTED, persistedStatus, UssdSession.terminalResponse)
                if (!UssdSession.terminalDialogClosed) {
                    interruptedPackages = UssdSession.packages
                }
                if (saved) {
                    wakeQueue()
                }
                return
            }
            wakeQueue()
        } catch (error: SQLiteException) {
            UssdPerformance.observe("completion_write_error", 1)
        } finally {
            // The queue is always woken once the attempt has been settled.
            wakeQueue()
        }
    }
}
