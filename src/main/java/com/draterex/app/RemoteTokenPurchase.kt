/*
 * Runs a remote token purchase on the phone. start checks its preconditions and reserves the
 * command id in preferences, then launches a coroutine that confirms the SIM number, checks the
 * plan price, creates the purchase, sends the USSD payment and polls until the purchase is
 * verified, rejected or timed out. Each step records a stage and message through set, which
 * snapshot reads back for the matching account and recover turns into review after an interrupted
 * run. requireSameAccount is rechecked between steps, so an account or remote-access change aborts
 * the flow.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

object RemoteTokenPurchase {
    /**
     * SupervisorJob keeps one failed purchase coroutine from cancelling the scope for later ones,
     * and Main.immediate runs the launched body on the main thread, where busy is also read and
     * written.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set in start before the launch and cleared only in the finally block. It is held in memory
     * only, so after a restart it is false and recover treats an unfinished stage as interrupted.
     */
    var busy = false
        private set

    fun recover(c: Context) {
        val p = tokenPreferences(c)
        // A mid-run stage while busy is false means no coroutine in this process still owns the
        // purchase, so it becomes review. The done, error and review stages are left unchanged.
        if (!busy && p.getString("remoteStage", "") in setOf("reading", "creating", "verifying")) p.edit().putString("remoteStage", "review").putString("remoteMessage", "Purchase interrupted. Check payment status in the phone app before purchasing again.").apply()
    }

    fun snapshot(c: Context): JSONObject {
        val p = tokenPreferences(c)
        // Hides purchase state from any other signed-in account. remoteAccount is written only
        // when start reserves a command.
        if (p.getString("remoteAccount", "") != AccountSession.email(c)) return JSONObject()
        return JSONObject()
            .put("stage", p.getString("remoteStage", ""))
            .put("message", p.getString("remoteMessage", ""))
    }

    fun start(c: Context, id: String, planId: String, amount: Int, confirmed: Boolean): String? {
        val p = tokenPreferences(c)
        // A non-null return refuses the command and null means it started. The amount must lie in
        // 1..10000 inclusive, so 0 or 10001 is refused.
        if (!confirmed || amount !in 1..10000) return "Confirm the plan price first."
        if (busy || TokenTransfer.busy) return "Wait for the current USSD session to finish."
        if (AppProcessing.stopped(c)) return "Start BP on the phone before purchasing tokens."
        if (!AccountSession.signedIn(c) || AppDevice.blocked(c)) return "Sign in on the phone first."
        if (p.getString("migrationError", "").orEmpty().isNotBlank()) return "Resolve the access migration on the phone first."
        // A pending checkout blocks a new one unless TokenCheckoutPolicy.timedOut, given
        // checkoutCreated and the current time, reports that its wait has passed.
        if (TokenCheckoutPolicy.pending(p.getString("purchase", "").orEmpty(), p.getString("purchaseStatus", "").orEmpty()) &&
            !TokenCheckoutPolicy.timedOut(
                p.getString("purchase", "").orEmpty(), p.getString("purchaseStatus", "").orEmpty(),
                p.getLong("checkoutCreated", 0L), System.currentTimeMillis())
        ) return "A purchase is already awaiting verification."
        // requestId exists only between the creating commit and the save of the created purchase.
        // A leftover one means a create call may have reached the server without its result being
        // stored.
        if (p.getString("requestId", "").orEmpty().isNotBlank()) return "Recover the existing purchase in the phone app first."
        val sub = TokenTransfer.subscription(c) ?: return "Select an active token SIM and allow phone permissions on the phone."
        // A redelivered command id is refused so it cannot start a second payment. remoteLastId is
        // never cleared in this object.
        if (p.getString("remoteLastId", "") == id) return "This purchase command was already received. Check payment status on the phone."
        val session = AccountSession.token(c)
        val account = AccountSession.email(c)
        // commit is used instead of apply, so the reservation is on disk before busy is set and
        // the coroutine starts. A failed write returns with nothing started.
        val reserved = p.edit().putString("remoteLastId", id).putString("remoteAccount", account).commit()
        if (!reserved) return "Unable to save purchase command."

        busy = true
        set(p, "reading", "Waiting for the current session, then confirming the selected SIM number…")
        scope.launch {
            try {
                requireSameAccount(c, session)
                // Turns the callback into a suspension. The isActive check ignores a callback that
                // arrives after cancellation, and a null number becomes an exception carrying the
                // error text.
                val liveNumber = suspendCancellableCoroutine<String> { continuation ->
                    TokenTransfer.detectNumber(c, sub.subscriptionId) { number, error ->
                        if (continuation.isActive) if (number == null) continuation.resumeWithException(IllegalStateException(error))
                        else continuation.resume(number)
                    }
                }
                val plansResponse = tokenApi("/plans")
                if (plansResponse.optBoolean("maintenance")) throw IllegalStateException("Token purchases are paused.")
                val plansArray = plansResponse.getJSONArray("plans")
                val selectedPlan = (0 until plansArray.length()).map { plansArray.getJSONObject(it) }
                    .singleOrNull { it.getString("id") == planId && it.optBoolean("enabled") }
                // Exactly one enabled plan with this id must exist and its price must equal the
                // confirmed amount. For example, if 50 was confirmed but the server now says 60,
                // the run stops before any payment.
                if (selectedPlan == null || selectedPlan.getInt("amountKsh") != amount) throw IllegalStateException("Plan price changed. Refresh the web page and confirm again.")
                requireSameAccount(c, session)
                val selection = SimNumberCache.selection(c) ?: throw IllegalStateException("Selected SIM unavailable. No payment started.")
                if (SimNumberCache.read(c, selection) != liveNumber) throw IllegalStateException("The selected SIM changed. No payment started.")
                requireSameAccount(c, session)
                set(p, "creating", "Creating the purchase on the phone…")
                // Two UUIDs with the hyphens removed give 64 hex characters.
                val localSecret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
                // Committed before the network call, so a crash during creation leaves a requestId
                // that makes start refuse the next command.
                val reserved = p.edit()
                    .putString("requestId", id)
                    .putString("requestSecret", localSecret)
                    .putString("requestPlan", planId)
                    .putString("requestPhone", liveNumber)
                    .putInt("requestSub", sub.subscriptionId)
                    .commit()
                if (!reserved) throw IllegalStateException("Check failed.")
                val body = JSONObject().put("phone", liveNumber).put("planId", planId)
                    .put("requestId", id).put("clientSecret", localSecret)
                val created = tokenApi("/purchases", body, token = session, deviceId = AppDevice.id(c))
                requireSameAccount(c, session)
                val purchase = created.getString("purchaseId")
                val secret = created.getString("clientSecret")
                // One commit saves the created purchase and removes the request reservation. The
                // server's clientSecret replaces the local one for the later status polls.
                if (!p.edit()
                        .putString("purchase", purchase)
                        .putString("secret", secret)
                        .putString("purchaseStatus", created.optString("status", "pending"))
                        .putLong("checkoutCreated", System.currentTimeMillis())
                        .putInt("planAmount", created.getInt("amountKsh"))
                        .putInt("planHours", created.getInt("durationHours"))
                        .putString("endpoint", tokenBackendUrl())
                        .remove("requestId").remove("requestSecret")
                        .commit()
                ) throw IllegalStateException("Check failed.")
                // This runs after the save, so a refused checkout is still recorded. A non-pending
                // status or a changed amount stops the run before any USSD is sent.
                val securePlanMatches = created.optString("status", "pending") == "pending" && created.getInt("amountKsh") == amount
                if (!securePlanMatches) throw IllegalStateException("Checkout changed. No payment was sent; review it on the phone.")
                requireSameAccount(c, session)
                if (SimNumberCache.selection(c) != selection || SimNumberCache.read(c, selection) != liveNumber) throw IllegalStateException("The selected SIM changed. No payment started.")
                if (!TokenTransfer.send(c, purchase, created.getString("ussd"), amount, sub.subscriptionId)) throw IllegalStateException("Payment was not started. Check permissions and the selected SIM on the phone.")
                set(p, "verifying", TokenPaymentPolicy.message(p.getString("transferState", "").orEmpty(), p.getString("transferMessage", "").orEmpty()))
                // Poll the purchase every second until it is verified, rejected or the wait times out.
                while (true) {
                    // The 60-second window counts from checkoutCreated, not from the USSD send,
                    // and can close only while no transfer session is running. With creation at
                    // time t, review starts at t+60000 ms or at the first pass after
                    // TokenTransfer.busy clears.
                    if (!TokenTransfer.busy && System.currentTimeMillis() >= p.getLong("checkoutCreated", 0L) + 60_000L) {
                        p.edit().putString("purchaseStatus", "review").apply()
                        set(p, "review", "Verification wait ended after 60 seconds. Delayed receipts can still credit. Check your balance before choosing another purchase.")
                        return@launch
                    }
                    delay(1_000)
                    requireSameAccount(c, session)
                    // Local transfer problems end the wait only while the purchase is not yet
                    // verified.
                    if (p.getString("purchaseStatus", "") != "verified") {
                        val transfer = p.getString("transferState", "").orEmpty()
                        val status = p.getString("purchaseStatus", "").orEmpty()
                        if (TokenPaymentPolicy.problem(transfer, status)) {
                            set(p, "review", TokenPaymentPolicy.message(transfer, p.getString("transferMessage", "").orEmpty()))
                            return@launch
                        }
                    }
                    // A failed request gives null and is retried on the next pass.
                    val status = runCatching { tokenApi("/purchases/$purchase", secret = secret) }.getOrNull()
                    if (status != null) {
                        // TokenCheckoutPolicy.remoteStatus decides whether the server status
                        // replaces purchaseStatus, and a null result leaves the stored status as
                        // it was.
                        TokenCheckoutPolicy.remoteStatus(
                            p.getString("purchase", "").orEmpty(), purchase, status.optString("status"),
                            p.getString("autoClosedPurchase", "").orEmpty()
                        )?.let { p.edit().putString("purchaseStatus", it).apply() }
                        // A verified purchase wins over the review checks below. It is stored as
                        // active, access is refreshed and the loop exits to done.
                        if (status.optBoolean("verified")) {
                            p.edit().putString("activePurchase", purchase).putString("activeSecret", secret).apply()
                            refreshTokenAccess(c); break
                        }
                        if (p.getString("transferState", "") == "review") {
                            set(p, "review", TokenPaymentPolicy.message("review"))
                            return@launch
                        }
                        // Any server status other than pending ends the wait in review.
                        if (status.optString("status") != "pending") {
                            set(p, "review", "Payment was not verified. Review this purchase on the phone.")
                            return@launch
                        }
                    }
                }
                set(p, "done", "Payment verified. Access updated on the phone.")
            } catch (e: Exception) {
                // An error is recorded only while the session token still matches. After an
                // account switch the stage stays as it was.
                if (AccountSession.token(c) == session) {
                    set(p, "error", e.message ?: "Purchase interrupted. Review it on the phone before trying again.")
                }
            } finally {
                // Runs on every exit, including return@launch and cancellation, so busy is
                // released and the queued USSD work can run.
                busy = false
                RemoteAccess.changed(); ExpressUssd.drain(); AutomaticUssd.drain()
            }
        }
        return null
    }

    private fun set(p: SharedPreferences, stage: String, message: String) {
        // apply writes asynchronously, and stage and message always change together before
        // RemoteAccess.changed is called.
        p.edit().putString("remoteStage", stage).putString("remoteMessage", message).apply()
        RemoteAccess.changed()
    }

    private fun requireSameAccount(c: Context, session: String?) {
        // The thrown exception ends the coroutine through its catch block. The check is repeated
        // after suspensions because the token, remote access or the device block can change in the
        // meantime.
        if (AccountSession.token(c) != session || !RemoteAccess.enabled(c) || AppDevice.blocked(c)) {
            throw IllegalStateException("Account or remote access changed. Review this purchase on the phone.")
        }
    }
}
