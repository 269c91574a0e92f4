/*
 * Runs a two-step, USSD-driven token purchase on the main thread. detectNumber confirms the phone
 * number of the selected SIM and leaves a PreparedSim record. send later dials the payment code
 * only if that record still matches the account, the SIM selection and its TokenPreflightPolicy
 * gate. Both steps run as ForegroundUssdQueue jobs that hand the dialing to AccountUssd, and the
 * shared active field holds a random id for the one session in flight so that late or cancelled
 * callbacks are ignored. Payment progress is kept in the token preferences under keys such as
 * transferState, transferMessage and transferPurchase.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.UUID

object TokenTransfer {
    /**
     * Holds the random id ("number-…" or "payment-…") of the lookup or payment that owns the
     * session, or null when idle. Each finish callback compares this field with its own id before
     * clearing it, so a stale callback cannot end a newer session.
     */
    private var active: String? = null
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Reflects only this object's own session; sessionBlocked widens the check to the other USSD
     * components and to an open carrier dialog.
     */
    val busy: Boolean get() = active != null
    // Also blocked while a carrier USSD dialog is still on screen.
fun sessionBlocked(): Boolean = busy || ExpressUssd.busy || AutomaticUssd.busy || AirtimeBalance.busy || AdaptiveLearning.blocked || AccountUssd.busy ||
        AutomaticUssd.service?.cancelExternalUssdDialog(false) == ExternalUssdState.Present

fun subscription(context: Context): SubscriptionInfo? {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return null
    // The slot index defaults to 0 when nothing was stored; a negative stored value matches no
    // subscription, so the result is null.
    val slot = context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).getInt("ussd_slot", 0)

    // Exceptions from the lookup become null, and singleOrNull also yields null when no active
    // subscription, or more than one, sits in that slot.
    return runCatching {
        context.getSystemService(SubscriptionManager::class.java)
            .activeSubscriptionInfoList
            ?.filter { slot >= 0 && it.simSlotIndex == slot }
            ?.singleOrNull()
    }.getOrNull()
}

fun sendingNumber(context: Context, subscription: SubscriptionInfo): String {
    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) return ""
    val raw = runCatching {
        // API 33 and later read the number through SubscriptionManager, while older releases use
        // the per-subscription TelephonyManager line number. Any exception gives an empty string.
        if (Build.VERSION.SDK_INT >= 33) context.getSystemService(SubscriptionManager::class.java).getPhoneNumber(subscription.subscriptionId)
        else context.getSystemService(TelephonyManager::class.java).createForSubscriptionId(subscription.subscriptionId).line1Number.orEmpty()
    }.getOrDefault("")
    return normalize(raw)
}

fun normalize(raw: String): String {
    // Strips blanks and a leading plus, then rewrites a 254 prefix or a bare nine-digit number to
    // a leading 0. For example, "+254 712 345 678" becomes "254712345678" and then "0712345678",
    // and "712345678" becomes "0712345678".
    val value = raw.trim().replace(" ", "").removePrefix("+").let { if (it.startsWith("254")) "0${it.drop(3)}" else if (it.length == 9) "0$it" else it }
    // Only ten-digit numbers starting 07 or 01 pass; anything else returns an empty string.
    return value.takeIf { Regex("0[17][0-9]{8}").matches(it) }.orEmpty()
}

/**
 * Reports result(number, "") on success or result(null, reason) otherwise. Every early return
 * answers at once, and the queued path answers when the lookup finishes.
 */
fun detectNumber(context: Context, subscriptionId: Int, result: (String?, String) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
    if (busy) return result(null, "A token operation is already in progress.")
    if (AppProcessing.stopped(context)) return result(null, "Start BP before purchasing tokens.")
    val expectedToken = AccountSession.token(context)
    val originalSim = SimNumberCache.selection(context) ?: return result(null, "Confirm the selected SIM and phone permissions.")
    val activeSub = subscription(context)?.takeIf { it.subscriptionId == subscriptionId } ?: return result(null, "Confirm the selected SIM and phone permissions.")
    // The first lambda lets the queue re-check the app, account token, SIM selection and
    // subscription before running; the second is the cancellation path, which reports that nothing
    // was paid.
    val queued = ForegroundUssdQueue.enqueue("token-number", 1, {
        detectSameSelection(context, expectedToken, originalSim, subscriptionId)
    }, {
        result(null, "Purchase cancelled: app, account or SIM changed. No payment was sent.")
    }) { done ->
            preparedSim = null
        val preflightMinute = 120_000L
        // The gate receives the job's start time and 120_000L; send later consults this same gate
        // object through PreparedSim.
        val detectionGate = TokenPreflightPolicy(SystemClock.elapsedRealtime(), preflightMinute)
        fun finishDetection(number: String?, reason: String) {
            // The response is recorded whether or not a number was recognised, and the selection
            // is re-read because the USSD round trip may have taken a while.
            detectionGate.response(
                recognised = number != null,
                sameSelection = detectSameSelection(context, expectedToken, originalSim, subscriptionId),
                now = SystemClock.elapsedRealtime()
            )
            if (number != null && detectionGate.ready(
                    sameSelection = detectSameSelection(context, expectedToken, originalSim, subscriptionId),
                    now = SystemClock.elapsedRealtime()
                )
            ) {
                // Stored only after a recognised number and a ready gate; send compares its owner
                // and selection and asks this gate again before dialing.
                preparedSim = PreparedSim(originalSim, expectedToken, detectionGate)
                // done() runs before result in both branches, so the queue is released before the
                // caller reacts, for example by starting the payment.
                done()
                result(number, "")
            } else {
                preparedSim = null
                done()
                result(
                    null,
                    reason.ifBlank { "Selected SIM changed or number confirmation expired. Start the purchase again; no payment was sent." }
                )
            }
        }
        detectNumberNow(context, subscriptionId, ::finishDetection)
    }
    // A refused enqueue is the only immediate failure after the checks above, and the job is never
    // run in that case.
    if (!queued) result(null, "A token purchase is already queued.")
}

/**
 * True only while the app runs, the device is not blocked, and the token, SIM selection and active
 * subscription all equal the values captured when detection was requested.
 */
private fun detectSameSelection(
    context: Context,
    expectedToken: String,
    selection: SimNumberCache.Selection,
    subscriptionId: Int
) = !AppProcessing.stopped(context) &&
    !AppDevice.blocked(context) &&
    AccountSession.token(context) == expectedToken &&
    SimNumberCache.selection(context) == selection &&
    subscription(context)?.subscriptionId == subscriptionId

/**
 * Performs the lookup immediately; detectNumber calls it from inside its queued job.
 */
private fun detectNumberNow(
    context: Context,
    subscriptionId: Int,
    result: (String?, String) -> Unit
) {
    check(Looper.myLooper() == Looper.getMainLooper())
    if (AppProcessing.stopped(context)) return result(null, "Start the app before purchasing tokens.")
            if (busy || AirtimeBalance.busy || AccountUssd.busy) return result(null, "Wait for the running USSD session to finish.")
            if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return result(null, "Select an active USSD SIM and allow phone permissions.")
    val sub = subscription(context)?.takeIf { it.subscriptionId == subscriptionId } ?: return result(null, "Select an active USSD SIM and allow phone permissions.")
    SimNumberCache.watch(context)
    val before = SimNumberCache.selection(context) ?: return result(null, "Could not confirm the selected SIM. Check SIM settings and permissions.")
    // A number already cached for this exact selection is returned without dialing, and active
    // stays null.
    SimNumberCache.read(context, before)?.let { return result(it, "") }
    // This is how we confirm a brand new phone number.
    val request = "number-${UUID.randomUUID()}"
    // Marking the session busy here makes detectNumber, send and this method refuse until finish
    // clears it.
    active = request
    fun finish(number: String?, error: String) {
                            // Ignore results from a lookup that is no longer the active one.
                                    if (active != request) return
        active = null
                        val subNow = subscription(context)
        val intact = subNow?.subscriptionId == subscriptionId && SimNumberCache.selection(context) == before
        // The number counts as saved only if the same subscription and selection are still in
        // place, the app runs and SimNumberCache.save returns true.
        val saved = number != null && intact && !AppProcessing.stopped(context) && SimNumberCache.save(context, before, number)
        UssdPerformance.ended(saved)
                        // Outcomes are checked in priority order: stopped app, changed SIM,
                        // success, a number that could not be saved, and then the carrier error or
                        // a default text.
                        if (AppProcessing.stopped(context)) result(null, "Start the app before purchasing tokens.")
        else if (!intact) result(null, "The selected SIM changed. Please try again.")
        else if (saved) result(number, "")
        else if (number != null) result(null, "Could not save the SIM number. No payment started. Please try again.")
        else result(null, error.ifBlank { "The carrier did not return a recognised SIM number. No payment started." })
        // Every unsaved outcome drains the Express and Automatic USSD components.
        if (!saved) {
            ExpressUssd.drain()
            AutomaticUssd.drain()
        }
    }
    UssdPerformance.started(context, "number", 1)
    // The lambda receives the raw response and saves it under the same app, subscription and
    // selection checks that finish applies. If start returns false, finish runs with a setup
    // message, which also clears active.
    if (!AccountUssd.start(
            context,
            AccountUssd.Kind.Number,
            "*100*4*1*1#",
            subscriptionId,
            {
                val current = subscription(context)
                !AppProcessing.stopped(context) &&
                    current?.subscriptionId == subscriptionId &&
                    SimNumberCache.selection(context) == before &&
                    SimNumberCache.save(context, before, it)
            },
    ) { response, error ->
        finish(response?.let(TokenPhone::parse), error)
    }
    ) finish(null, "Number lookup could not start. Enable BP USSD Accessibility assistance and phone permissions, and confirm the selected USSD SIM in Settings. No payment started.")
}

/**
 * Returns true only when the queue accepted the payment job. The outcome arrives later through
 * transferState and transferMessage, not through this value.
 */
fun send(context: Context, purchase: String, code: String, amount: Int, subscriptionId: Int): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
    val prefs = tokenPreferences(context)
    // A running session makes this return false without writing any state.
    if (busy) return false

    // Writes a blocked state only when the stored purchase is this one and
    // TokenPaymentPolicy.mayLaunch still allows it, so records for another purchase are left
    // alone. It always returns false.
    fun notStarted(reason: String): Boolean {
        if (prefs.getString("purchase", "") == purchase &&
            TokenPaymentPolicy.mayLaunch(prefs.getString("transferPurchase", "").orEmpty(), purchase)
        ) {
            prefs.edit()
                .putString("preflightPurchase", purchase)
                .putString("transferState", "blocked")
                .putString("transferMessage", "$reason No payment was sent.")
                .apply()
            AutoCloseCheckout.failed(context, purchase, "blocked")
        }
        return false
    }

    if (AppProcessing.stopped(context) || context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return notStarted("Start BP and allow phone permissions.")
    // The code must be the payment string for this exact amount and a normalized number. For
    // example, amount 50 accepts "*140*50*0712345678#" but rejects "*140*100*0712345678#" and any
    // code containing "+254".
    if (subscription(context)?.subscriptionId != subscriptionId ||
            !Regex("""\*140\*$amount\*0[17][0-9]{8}#""").matches(code)
    ) return notStarted("The selected SIM or payment request changed.")
    // When mayLaunch refuses, nothing is written, unlike the checks above that record a blocked
    // state.
    if (!TokenPaymentPolicy.mayLaunch(prefs.getString("transferPurchase", "").orEmpty(), purchase)) return false

    val originalSim = SimNumberCache.selection(context) ?: return notStarted("Confirm the selected SIM.")
    val expectedToken = AccountSession.token(context)
    // A payment needs a PreparedSim from a successful detectNumber for the same token and
    // selection, and its gate must still be ready.
    val prepared = preparedSim ?: return notStarted("Confirm the selected SIM number again.")
    if (prepared.owner != expectedToken || prepared.selection != originalSim ||
        !prepared.gate.ready(sameSelection = true, now = SystemClock.elapsedRealtime())
    ) return notStarted("The selected SIM confirmation expired or changed.")
    val queued = "payment-${UUID.randomUUID()}"
    // The session is claimed before the commit and released if the commit fails, so a failed write
    // leaves nothing busy.
    active = queued
    // commit is used so that the "checking" state is stored before the job is queued; any previous
    // payment error marker is removed.
    val purchaseStarted = prefs.edit()
        .putString("preflightPurchase", purchase)
        .putString("transferState", "checking")
        .putString("transferMessage", "Waiting for the current USSD session to finish…")
        .remove("paymentErrorSeenPurchase")
        .commit()
    if (!purchaseStarted) {
        active = null
        return false
    }
    // The queue re-runs sendSameSelection before starting. Its cancel callback marks the checkout
    // blocked only while this payment still owns the session.
    val accepted = ForegroundUssdQueue.enqueue("token-payment", 1, {
        sendSameSelection(prefs, purchase, context, expectedToken, subscriptionId, originalSim)
    }, {
        if (active == queued) {
            active = null
            prefs.edit()
                .putString("transferState", "blocked")
                .putString(
                    "transferMessage",
                    "Checkout, app, account or SIM changed. No payment was sent."
                )
                .apply()
            AutoCloseCheckout.failed(context, purchase, "blocked")
        }
    }) { done ->
        val gate = prepared.gate
        // Checked again at run time because time may have passed in the queue, and the purchase
        // must still be pending with the same account and SIM.
        val attemptStarted = gate.ready(
            sameSelection = sendSameSelection(
                prefs,
                purchase,
                context,
                expectedToken,
                subscriptionId,
                originalSim
            ),
            now = SystemClock.elapsedRealtime()
        )
        // Ignores calls once the session has moved on, so only the first outcome is written. It
        // also consumes preparedSim, so every later payment needs a fresh detectNumber.
        fun finish(state: String, detail: String = "") {
            if (active != queued) return
            active = null
            preparedSim = null
            // Only "awaiting-receipt" is reported to UssdPerformance as a successful run.
            UssdPerformance.ended(state == "awaiting-receipt")
            prefs.edit()
                .putString("transferState", state)
                .putString("transferMessage", TokenPaymentPolicy.message(state, detail))
                .apply()
            // AutoCloseCheckout.failed receives every final state, including awaiting-receipt, and
            // done() then releases the queue.
            AutoCloseCheckout.failed(context, purchase, state)
            done()
        }
        fun blocked(reason: String) {
            finish("blocked", "$reason No payment was sent. Close any carrier dialog. Never resend an earlier unconfirmed payment.")
        }
        if (!attemptStarted) {
            blocked("SIM selection expired or changed. Start the purchase again.")
        } else {
            UssdPerformance.started(context, "token-transfer", 1)
            // AccountUssd calls this as onLaunch. Because && short-circuits, the gate is claimed
            // only while the session and selection are current. transferPurchase, the started
            // state and the wall-clock checkoutCreated are committed only after every check,
            // including a fresh mayLaunch, has passed.
            val launchAllowed = {
                val stillCurrent = active == queued &&
                    sendSameSelection(
                        prefs,
                        purchase,
                        context,
                        expectedToken,
                        subscriptionId,
                        originalSim
                    ) &&
                    gate.claim(
                        sameSelection = true,
                        now = SystemClock.elapsedRealtime()
                    ) &&
                    TokenPaymentPolicy.mayLaunch(
                        prefs.getString("transferPurchase", "").orEmpty(),
                        purchase
                    ) &&
                    prefs.edit()
                        .putString("transferPurchase", purchase)
                        .putString("transferState", "started")
                        .putLong("checkoutCreated", System.currentTimeMillis())
                        .putString("transferMessage", "")
                        .commit()
                stillCurrent
            }
            if (!AccountUssd.start(
                    context,
                    AccountUssd.Kind.Payment,
                    code,
                    subscriptionId,
                    onLaunch = launchAllowed
                ) { carrierMessage, error ->
                    if (prefs.getString("transferPurchase", "") != purchase) {
                        // transferPurchase differs from this purchase when launchAllowed never
                        // reached its commit, so the outcome is recorded as blocked.
                        blocked(error.ifBlank { "Payment launch was not authorised." })
                    } else {
                        // Once launched, TokenPaymentPolicy maps the carrier text and the error
                        // into the stored state and detail.
                        val status = TokenPaymentPolicy.outcome(carrierMessage, error)
                        finish(status.state, status.detail)
                    }
                }
            ) {
                // A refused start ends the session as blocked through the same finish path.
                blocked("Normal payment USSD could not start. Check Accessibility assistance, permissions and selected SIM.")
            }
        }
    }
    // If the queue refuses the work, release the session so later calls are not blocked, and
    // mark the checkout blocked.
    if (!accepted) { active = null; notStarted("A token payment is already queued.") }
    return accepted
}

        /**
         * Stricter than detectSameSelection: the stored purchase must be this one and its
         * purchaseStatus must be "pending".
         */
        private fun sendSameSelection(
            prefs: SharedPreferences,
            purchase: String,
            context: Context,
            expectedToken: String,
            subscriptionId: Int,
            selection: SimNumberCache.Selection
        ) = prefs.getString("purchase", "") == purchase &&
            prefs.getString("purchaseStatus", "") == "pending" &&
            !AppProcessing.stopped(context) &&
            !AppDevice.blocked(context) &&
            AccountSession.token(context) == expectedToken &&
            subscription(context)?.subscriptionId == subscriptionId &&
            SimNumberCache.selection(context) == selection

/**
 * Set only by a successful detectNumber. It is cleared when a new detection starts or a payment
 * finishes, and send compares its fields one by one.
 */
private var preparedSim: PreparedSim? = null
private data class PreparedSim(
    val selection: SimNumberCache.Selection,
    val owner: String,
    val gate: TokenPreflightPolicy
)

}
