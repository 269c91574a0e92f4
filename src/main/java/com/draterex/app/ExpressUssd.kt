/*
 * Runs queued sales one at a time as silent USSD requests on the SIM selected in settings, and
 * hands adaptive offers to the Advanced USSD queue. drain checks every gate in order, picks the
 * next queued sale and checks it, then marks it started and sends the request with a callback and
 * a timeout. The callback, the timeout and the completion polling all end in finish, which clears
 * the in-flight state, picks the final status through the retry, fallback and verification
 * policies, and posts another drain. The shared state is appContext, which resume or enqueue must
 * set before drain can do anything, plus active and activeAttempt, which make the object busy and
 * mark the current attempt.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Sends queued sales as silent USSD requests through TelephonyManager on the
 * selected SIM. Offers with Adaptive USSD enabled are handed to Advanced USSD.
 */
object ExpressUssd {
    /**
     * Sale status used as the expected current state in store transitions, so a sale leaves the
     * queue only from this exact status.
     */
    const val QUEUED = "Queued for Express USSD"
    const val STARTED = "Express USSD started"

    /**
     * The USSD callbacks are delivered on this main-looper handler, and every named task is posted
     * to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delayed work is kept under the keys "timeout", "retry", "drain", "health", "external-dialog"
     * and "express-completion", and cancel drops whatever is pending under one key.
     */
    private val tasks = UssdOwnedTasks("express", handler)
    /**
     * Stays null until resume or enqueue runs; until then drain, resolvedBySms and
     * closeResolvedBySms return at once.
     */
    private var appContext: Context? = null
    /**
     * Holds the reference of the sale in flight. While it is non-null, busy is true and drain
     * refuses to start another request.
     */
    @Volatile private var active: String? = null
    /**
     * A new identity object is made for each send. Callbacks, timeouts and polls compare against
     * it with !==, so a late answer from an earlier attempt on the same reference is ignored.
     */
    private var activeAttempt: Any? = null

    /**
     * Does nothing while a request is in flight. Otherwise it cancels the timeout key and reports
     * how many tasks went away, for example 3 before and 1 after returns 2.
     */
    internal fun cleanIdleTasks(): Int {
        if (active != null) return 0
        val before = tasks.count()
        tasks.cancel("timeout")
        return before - tasks.count()
    }

    /**
     * Waits until the sales store is ready before draining, so a restart picks up sales that are
     * still queued.
     */
    fun resume(context: Context) {
        appContext = context.applicationContext
        SalesStore.whenReady(context) { drain() }
    }

    val busy: Boolean get() = active != null
    internal val activeReference: String? get() = active

    /**
     * Acts only when the reference is the active one and its stored status is Fulfilled or the
     * multiple-attempts review. Only the review status closes the attempt early; Fulfilled is left
     * for the callback or timeout to finish.
     */
    internal fun resolvedBySms(reference: String) {
        val context = appContext ?: return
        val status = SalesStore(context).find(reference)?.status
        if (
            active != reference ||
            status !in setOf(
                "Fulfilled",
                "Needs review: Safaricom confirmation matches multiple attempts",
            )
        ) return
        if (status == "Needs review: Safaricom confirmation matches multiple attempts") {
            closeResolvedBySms(reference)
        }
    }

    /**
     * Checks the same condition again, then tears down the attempt the way finish does but writes
     * no status, so the status the SMS path stored stays as it is.
     */
    private fun closeResolvedBySms(reference: String) {
        val context = appContext ?: return
        val status = SalesStore(context).find(reference)?.status
        if (
            active != reference ||
            status !in setOf(
                "Fulfilled",
                "Needs review: Safaricom confirmation matches multiple attempts",
            )
        ) return

        tasks.cancel("timeout")
        active = null
        // Clearing the token makes any callback that is still on its way for this attempt return
        // without acting.
        activeAttempt = null
        UssdPerformance.ended(success = status == "Fulfilled")
        UssdRunPower.end()
        TokenRun.finished(reference)
        tasks.post("health") { UssdHealthWatchdog.inspect(context, true) }
        wakeQueue()
    }

    /**
     * Drains only when the store reports that the move from the sale's current status to QUEUED
     * succeeded.
     */
    fun enqueue(context: Context, sale: Sale) {
        appContext = context.applicationContext
        SalesStore.whenReady(context) {
            val store = SalesStore(context)
            if (store.transition(sale.payment.reference, sale.status, QUEUED)) drain()
        }
    }

    /**
     * Posts instead of calling directly, so the next drain runs after the current stack unwinds,
     * and Advanced USSD also gets a turn.
     */
    private fun wakeQueue() {
        tasks.post("drain") {
            drain()
            AutomaticUssd.drain()
        }
    }

    /**
     * Returns early at each gate. Returning leaves the sale queued, while reject moves it to
     * review and wakes the queue for the next one.
     */
    fun drain() {
        if (RemoteTokenPurchase.busy) return
        val context = appContext ?: return
        if (!SalesStore.ready(context)) {
            // While the store is not ready, one deferred drain is registered under a fixed key,
            // and drain runs again when the store becomes ready.
            SalesStore.whenReadyOnce(context, "express-drain") { drain() }
            return
        }
        // Only one USSD-style job runs at a time, so any busy feature, this one included, stops
        // the drain.
        if (
            ForegroundUssdQueue.busy ||
            AdaptiveLearning.blocksQueue() ||
            TokenRun.busy ||
            busy ||
            AutomaticUssd.busy ||
            TokenTransfer.busy ||
            AirtimeBalance.busy
        ) return
        val prefs = context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE)
        // Remote training, a processing stop and remote balance requests each come before sales; a
        // true result means that turn was taken.
        if (RemoteAdaptiveTraining.drain(context)) return
        if (AppProcessing.stopped(context)) return
        if (RemoteBalanceRequest.drain(context)) return
        val store = SalesStore(context)
        val queued = store.loadQueued()

        // Re-arms a single wake-up for the earliest retry that is not yet due. For example, at
        // 1000 with due times 2500 and 4000 it fires after 1500 ms, and the delay never drops
        // below 1 ms.
        tasks.cancel("retry")
        queued.filter {
            it.status == QUEUED && it.retryDueAt > System.currentTimeMillis()
        }.minOfOrNull { it.retryDueAt }?.let { due ->
            tasks.post("retry", (due - System.currentTimeMillis()).coerceAtLeast(1L)) { drain() }
        }

        // A null here means there is nothing to run; any retry wake-up armed above stays pending.
        val sale = FallbackPolicy.nextQueued(queued, QUEUED) ?: return
        // A success already confirmed for a queued retry is closed without sending USSD again.
        if (RetryPolicy.confirmedQueuedSuccess(sale)) {
            store.completeSuccessfulRetry(sale.payment.reference, QUEUED)
            wakeQueue()
            return
        }
        if (NetworkRecovery.waiting(context)) return
        if (sale.fallbackAttempted && CustomerEngagement.enabled(context)) {
            reject(store, sale, "turn off Customer engagement to run fallback")
            return
        }
        // A nonzero retryDueAt marks a pending retry, so the offer's retry settings are checked
        // again before waiting. A delay of 150000 ms posts a check at 60000 ms, and the check runs
        // again then.
        if (sale.retryDueAt > 0) {
            val retry = offerRetryConfig(context, sale)
            if (!pendingRetryAllowed(retry, sale)) {
                reject(store, sale, "automatic retries disabled for this offer or limit reached")
                return
            }
            val delay = sale.retryDueAt - System.currentTimeMillis()
            if (delay > 0) {
                // Re-check when the backoff expires, at most a minute later.
                tasks.post("retry", delay.coerceAtMost(60_000L)) { drain() }
                return
            }
        }

        // A stored switch to advanced mode stops Express from sending sales that are already
        // queued.
        if (prefs.getBoolean("advanced", false)) {
            reject(store, sale, "processing mode changed; Express request not sent")
            return
        }

        // Both phone permissions must be granted; a missing one sends the sale to review rather
        // than failing later at send time.
        val permissions = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            reject(store, sale, "grant phone permissions in Settings")
            return
        }

        if (!tokenAccessAllowed(context)) {
            reject(store, sale, "access token inactive or expired; buy or renew a token")
            return
        }

        if (CustomerPreferences.blocked(context).contains(sale.payment.phone)) {
            reject(store, sale, "customer is blocked")
            return
        }
        // With no matched rule, the reason depends on whether a fallback offer had been chosen.
        val currentRules = RuleStore(context).load()
        val matched = ManualOrder.matchedRule(sale, currentRules)
        if (matched == null) {
            reject(
                store,
                sale,
                if (sale.fallbackAttempted) "selected fallback offer is missing, disabled or invalid"
                else "no unique active offer",
            )
            return
        }
        // A null result means queuedAccessRule has already dealt with the sale; wakeQueue is
        // passed so it can restart the queue.
        val rule = queuedAccessRule(context, store, sale, matched, currentRules) { wakeQueue() }
            ?: return
        if (!VerificationPolicy.ready(rule.verification)) {
            reject(store, sale, "save the offer verification message")
            return
        }
        // Adaptive offers are handed over to Advanced USSD.
        if (rule.adaptive.enabled) {
            // Adaptive USSD needs the accessibility service. The handover drains Advanced USSD
            // only when the status move succeeds, but the queue is woken either way.
            if (AutomaticUssd.service == null) {
                reject(store, sale, "enable USSD Accessibility assistance for Adaptive USSD")
                return
            }
            if (store.transition(sale.payment.reference, QUEUED, "Queued for Advanced USSD")) {
                AutomaticUssd.drain()
            }
            wakeQueue()
            return
        }
        if (!isValidTemplate(rule.ussdTemplate)) {
            reject(store, sale, "no unique active offer with a valid template")
            return
        }

        // Every BN in the template becomes the customer phone, so *123*BN# turns into *123*
        // followed by the number and #.
        val code = rule.ussdTemplate.replace("BN", sale.payment.phone)
        val selectedSlot = context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).getInt("ussd_slot", 0)
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // A failed or null subscription lookup counts as an empty list and leads to the reject
        // below.
        val subscriptions = runCatching { subscriptionManager.activeSubscriptionInfoList }.getOrNull().orEmpty()
        // Zero SIMs or more than one SIM on the stored slot both give null, and a negative stored
        // slot never matches.
        val subscription = subscriptions.singleOrNull {
            selectedSlot >= 0 && it.simSlotIndex == selectedSlot
        }
        if (subscription == null) {
            reject(store, sale, "cannot identify the selected USSD SIM")
            return
        }
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Binds the request to the chosen SIM's subscription rather than the default one.
        val slotTelephony = telephony.createForSubscriptionId(subscription.subscriptionId)

        // Check again shortly while the launch guard does not allow a new request.
        if (!UssdLaunchGuard.ready(sale.payment.reference)) {
            // Polls every 300 ms while the guard holds, and lets Advanced USSD run in between.
            tasks.post("external-dialog", 300L) {
                drain()
                AutomaticUssd.drain()
            }
            return
        }
        tasks.cancel("external-dialog")
        // When prepare refuses, drain is kept as its continuation so the sale is tried again
        // later.
        if (!TokenRun.prepare(context, sale) { drain() }) return

        // Moves QUEUED to STARTED with the rule; false means the sale left the queue, and nothing
        // is sent.
        if (!store.startUssd(sale.payment.reference, QUEUED, STARTED, rule)) return
        UssdRunPower.begin(context, UssdTimeout.durationMillis(rule), enableAutomation = false)
        TokenRun.claimed(context, sale.payment.reference)
        // active and the attempt token are set before the send, so callbacks delivered right after
        // it pass their guards.
        active = sale.payment.reference
        val attempt = Any()
        activeAttempt = attempt
        UssdPerformance.started(context, "express", steps = 1)

        val callback = object : TelephonyManager.UssdResponseCallback() {
            override fun onReceiveUssdResponse(manager: TelephonyManager, request: String, response: CharSequence) {
                if (activeAttempt !== attempt) return
                UssdPerformance.prompt()
                val body = response.toString()
                val latest = store.find(sale.payment.reference)
                // An SMS may have fulfilled the sale first. The response is then only recorded, a
                // failed write is ignored, and finish closes the attempt without fallback.
                if (latest?.status == "Fulfilled") {
                    // The sale is already fulfilled; only record the callback response.
                    runCatching {
                        store.captureUssdResponse(
                            sale.payment.reference,
                            "Fulfilled",
                            body,
                        )
                    }
                    finish(
                        sale = sale,
                        attemptToken = attempt,
                        store = store,
                        storedStatus = STARTED,
                        context = context,
                        status = "Fulfilled",
                        response = body,
                    )
                    return
                }
                // A completed page that still shows a menu is resolved through the
                // pending-completion path instead of waiting for the timeout.
                if (CarrierResult.isCompletedMorePage(body, sale.payment.phone)) {
                    // The timeout is cancelled because completion polling now owns the attempt: 5
                    // reposts 200 ms apart, 6 checks in all.
                    tasks.cancel("timeout")
                    resolvePendingCompletion(
                        attempt = attempt,
                        sale = sale,
                        store = store,
                        storedStatus = STARTED,
                        context = context,
                        responseIfUnavailable = body,
                        remaining = 5,
                    )
                    return
                }
                // Map tri-state verdict to status: Success→Fulfilled, Failure→Failed, Review→Needs review.
                val verdict = CarrierResult.classify(body, sale.payment.phone)
                // Every verdict may lead to fallback or retry, because allowFallback is set.
                val status = when (verdict) {
                    CarrierResult.Verdict.Success -> "Fulfilled"
                    CarrierResult.Verdict.Failure -> "Failed"
                    CarrierResult.Verdict.Review ->
                        "Needs review: Express response is a menu, pending or unrecognised"
                }
                finish(
                    sale = sale,
                    attemptToken = attempt,
                    store = store,
                    storedStatus = STARTED,
                    context = context,
                    status = status,
                    response = body,
                    allowFallback = true,
                )
            }

            override fun onReceiveUssdResponseFailed(manager: TelephonyManager, request: String, failureCode: Int) {
                if (activeAttempt !== attempt) return
                UssdPerformance.prompt()
                val failure = when (failureCode) {
                    TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL ->
                        "Service unavailable. USSD API failure code: $failureCode"
                    else -> "USSD API failure code: $failureCode"
                }
                // A return failure may still hide a completed carrier page, so it is polled like a
                // menu page and the failure text is kept as the response. Other failure codes go
                // straight to review.
                if (failureCode == TelephonyManager.USSD_RETURN_FAILURE) {
                    // Look for a completed carrier page a few times before
                    // treating the failure as unresolved.
                    tasks.cancel("timeout")
                    resolvePendingCompletion(
                        attempt = attempt,
                        sale = sale,
                        store = store,
                        storedStatus = STARTED,
                        context = context,
                        responseIfUnavailable = failure,
                        remaining = 5,
                    )
                } else {
                    finish(
                        sale = sale,
                        attemptToken = attempt,
                        store = store,
                        storedStatus = STARTED,
                        context = context,
                        status = "Needs review: silent USSD failed; check carrier result before retrying",
                        response = failure,
                        allowFallback = true,
                    )
                }
            }
        }

        // A send that throws goes through finish, which clears activeAttempt, so the check after
        // this block returns before a timeout is armed.
        runCatching {
            slotTelephony.sendUssdRequest(code, callback, handler)
        }.onFailure {
            finish(
                sale = sale,
                attemptToken = attempt,
                store = store,
                storedStatus = STARTED,
                context = context,
                status = "Needs review: Android could not send silent USSD",
                response = "No carrier response was returned.",
                allowFallback = true,
            )
        }
        // Do not arm the timeout for an attempt that has already finished.
        if (activeAttempt !== attempt) return

        // Armed only after a successful send. If the send threw, finish already cleared the
        // attempt and the check above returned.
        tasks.post(
            "timeout",
            UssdTimeout.durationMillis(rule),
        ) {
            // Fires only if this same attempt is still active; a finished or replaced attempt lets
            // the timeout lapse without effect.
            if (active == sale.payment.reference && activeAttempt === attempt) {
                finish(
                    sale = sale,
                    attemptToken = attempt,
                    store = store,
                    storedStatus = STARTED,
                    context = context,
                    status = "Needs review: Express USSD timed out; check carrier result before retrying",
                    response = "No carrier response within ${rule.ussdTimeoutSeconds} seconds. USSD request timeout.",
                    allowFallback = true,
                    moveOn = true,
                )
            }
        }
    }

    /**
     * Writes the review reason only if the sale is still QUEUED. The queue is woken in every case
     * so the next sale can run.
     */
    private fun reject(store: SalesStore, sale: Sale, reason: String) {
        store.transition(sale.payment.reference, QUEUED, "Needs review: $reason")
        wakeQueue()
    }

    /**
     * Tears down the attempt and then tries its outcomes in order: ambiguous verification, a saved
     * SMS success, customer engagement, rescheduling, a fallback offer, the verification wait, a
     * retry, and finally a completed status. The first outcome that applies stores the result and
     * wakes the queue.
     */
    private fun finish(
        sale: Sale,
        attemptToken: Any,
        store: SalesStore,
        storedStatus: String,
        context: Context,
        status: String,
        response: String,
        allowFallback: Boolean = false,
        moveOn: Boolean = false,
        unresolved: Boolean = false,
    ) {
        // Repeat calls for the same attempt stop here, because the first call has already cleared
        // activeAttempt.
        if (active != sale.payment.reference || activeAttempt !== attemptToken) return
        tasks.cancel("timeout")
        tasks.cancel("express-completion")
        UssdPerformance.ended(success = status == "Fulfilled")
        active = null
        UssdRunPower.end()
        TokenRun.finished(sale.payment.reference)
        activeAttempt = null
        tasks.post("health") { UssdHealthWatchdog.inspect(context, true) }
        // A failed lookup gives null, which skips both the ambiguous and the saved-success
        // branches.
        val liveSale = runCatching { store.find(sale.payment.reference) }.getOrNull()
        if (liveSale?.verificationAmbiguous == true) {
            store.completeUssd(sale.payment.reference, storedStatus, status, response)
            wakeQueue()
            return
        }
        if (liveSale?.let { VerificationPolicy.hasSavedSuccess(it) } == true) {
            // Records the reference and phone with the monotonic clock, so a carrier response that
            // arrives later can be matched to this sale.
            AutomaticUssd.lateResults.remember(
                sale.payment.reference,
                liveSale.payment.phone,
                SystemClock.elapsedRealtime(),
            )
            runCatching<Unit> {
                when (liveSale.status) {
                    // A saved SMS success promotes the started attempt to Fulfilled.
                    STARTED -> store.completeUssd(
                        sale.payment.reference,
                        STARTED,
                        "Fulfilled",
                        response,
                    )
                    "Fulfilled" -> if (response.isNotBlank()) {
                        store.captureUssdResponse(
                            sale.payment.reference,
                            "Fulfilled",
                            response,
                        )
                    }
                    // Any other status is left unchanged.
                }
            }.onFailure {
                // A failed write is only recorded; the queue still moves on.
                UssdPerformance.observe("saved_sms_completion_write_error", count = 1)
            }
            wakeQueue()
            return
        }
        // These three handoffs apply only to outcomes that allow fallback from the started state;
        // the first one that accepts the sale takes it over.
        if (
            allowFallback &&
            storedStatus == STARTED &&
            CustomerEngagement.begin(context, sale.payment.reference, storedStatus, response)
        ) {
            wakeQueue()
            return
        }
        if (
            allowFallback &&
            storedStatus == STARTED &&
            queueAutoReschedule(context, sale.payment.reference, storedStatus, response)
        ) {
            wakeQueue()
            return
        }
        if (
            allowFallback &&
            storedStatus == STARTED &&
            queueFallback(context, sale.payment.reference, storedStatus, response, QUEUED)
        ) {
            wakeQueue(); return
        }
        // An "already recommended" response is final for the original offer.
        val finalStatus =
            if (FallbackPolicy.alreadyRecommended(response, sale.payment.phone)) {
                "Failed"
            } else status
        val verificationSale = store.find(sale.payment.reference)
        if (
            verificationSale != null && VerificationPolicy.shouldWait(
                s = verificationSale,
                status = finalStatus,
                response = response,
            )
        ) {
            // Stores the status as it is and skips retry, leaving the verification policy to
            // settle the sale.
            store.completeUssd(sale.payment.reference, storedStatus, finalStatus, response)
            wakeQueue()
            return
        }
        if (
            allowFallback &&
            storedStatus == STARTED &&
            queueRetry(context, sale.payment.reference, storedStatus, finalStatus, response, QUEUED)
        ) {
            wakeQueue(); return
        }
        val exhaustedSale = store.find(sale.payment.reference)
        // A sale that cannot be found counts as not exhausted.
        val exhausted = exhaustedSale?.let {
            RetryPolicy.exhausted(
                sale = it,
                outcome = finalStatus,
                response = response,
                config = offerRetryConfig(context, it),
            )
        } == true
        // Exhausted retries and transient failures close as Failed unless the
        // carrier result is unresolved.
        val completedStatus = if (
            !unresolved &&
            (exhausted || RetryPolicy.kind(finalStatus, response, sale.payment.phone) in setOf(
                RetryKind.Connection,
                RetryKind.Timeout,
                RetryKind.ServiceUnavailable,
            ))
        ) {
            "Failed"
        } else {
            finalStatus
        }
        // Applies only while the stored status still matches storedStatus.
        store.completeUssd(sale.payment.reference, storedStatus, completedStatus, response)
        wakeQueue()
    }

    /**
     * Asks the accessibility service to close the completion page, and saves the page text through
     * the callback.
     */
    private fun resolvePendingCompletion(
        attempt: Any,
        sale: Sale,
        store: SalesStore,
        storedStatus: String,
        context: Context,
        responseIfUnavailable: String,
        remaining: Int,
    ) {
        if (activeAttempt !== attempt) return
        // Set inside the callback only when the store accepts the response; it is copied to a val
        // so the checks below can use it.
        var captured: String? = null
        // closed is true only if the service exists and reports the page closed; a throw or a
        // missing service gives false.
        val closed = runCatching {
            AutomaticUssd.service?.closeExpressCompletion(sale.payment.phone) { response ->
                store.captureUssdResponse(sale.payment.reference, storedStatus, response)
                    .also { saved -> if (saved) captured = response }
            } == true
        }.getOrDefault(false)
        val capturedResponse = captured
        when {
            capturedResponse != null && closed -> finish(
                sale, attempt, store, storedStatus, context, "Fulfilled", capturedResponse,
            )
            capturedResponse != null -> finish(
                sale, attempt, store, storedStatus, context,
                "Needs review: carrier confirmed but Android did not close USSD",
                capturedResponse, unresolved = true,
            )
            // Without the accessibility service there is nothing to poll, so the result closes as
            // unresolved straight away. Otherwise it checks again after 200 ms with one fewer try.
            remaining > 0 && AutomaticUssd.service != null -> tasks.post("express-completion", 200L) {
                resolvePendingCompletion(
                    attempt, sale, store, storedStatus, context, responseIfUnavailable, remaining - 1,
                )
            }
            else -> finish(
                sale, attempt, store, storedStatus, context,
                "Needs review: Express carrier result unresolved",
                responseIfUnavailable, unresolved = true,
            )
        }
    }

    /**
     * Only marks processing as stopped. An attempt already in flight and its pending tasks carry
     * on until they finish.
     */
    fun pause(context: Context) {
        AppProcessing.setRunning(context, false)
    }
}
