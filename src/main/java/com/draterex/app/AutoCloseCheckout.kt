/*
 * Keeps a queue of purchases to cancel in shared preferences, with each purchase's secret copied
 * under checkoutCloseSecret_ plus the purchase, and works through that queue in a coroutine on the
 * main dispatcher. failed queues the stored purchase, marks it rejected and forces a flush once
 * the commit succeeds. recover runs failed again for the stored purchase and then tries an
 * unforced flush. flush runs one pass at a time and drops a purchase from the queue once its
 * cancel call returns or a status lookup reports verified, rejected or revoked.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Queues a failed checkout purchase for cancellation and retries the queued
 * cancellations. Each queued purchase keeps its own secret, so a later status
 * check only ever updates that same purchase.
 */
object AutoCloseCheckout {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set before launch and cleared in finally, so a flush call made during a pass returns at once
     * instead of starting a second pass.
     */
    private var running = false
    /**
     * Elapsed realtime at the start of the last pass; zero means no pass has run yet, which turns
     * off the throttle.
     */
    private var lastAttempt = 0L
    fun failed(c: Context, purchase: String, state: String) {
        val p = tokenPreferences(c)
        // An empty purchase argument matches only an empty or missing stored purchase.
        if (p.getString("purchase", "") != purchase) return; val status = p.getString("purchaseStatus", "") ?: ""; val transferPurchase = p.getString("transferPurchase", "") ?: ""; if (!TokenCheckoutPolicy.mayAutoClose(purchase, status, state, transferPurchase)) return
        val preflight = p.getString("preflightPurchase", "") ?: ""; val transfer = p.getString("transferPurchase", "") ?: ""; if (!TokenCheckoutPolicy.ownsTransfer(purchase, preflight, transfer)) return
        val secret = p.getString("secret", "") ?: ""; if (secret.isBlank()) return
        // Queuing the same purchase twice keeps a single entry; the set is copied so the one
        // returned by getStringSet is never changed.
        val queue = p.getStringSet("checkoutCloseQueue", emptySet()).orEmpty().toMutableSet(); queue.add(purchase)
        // commit writes synchronously, so the queue and secret are saved before the forced flush
        // reads them; a failed commit skips the flush.
        if (p.edit().putStringSet("checkoutCloseQueue", queue).putString("checkoutCloseSecret_$purchase", secret)
                .putString("autoClosedPurchase", purchase).putString("purchaseStatus", "rejected").commit()) flush(c, force=true)
    }
    /**
     * If failed has just started a pass, running makes the later flush return at once.
     */
    fun recover(c: Context) { val p = tokenPreferences(c); failed(c, p.getString("purchase", "") ?: "", p.getString("transferState", "") ?: ""); flush(c) }

    fun flush(c: Context, force: Boolean = false) { val app = c.applicationContext; val p = tokenPreferences(app)
        if (running || p.getStringSet("checkoutCloseQueue", emptySet()).isNullOrEmpty()) return
        // Example: an unforced call 12,000 ms after the last pass returns early, while one made
        // 30,000 ms after it goes ahead.
        val now = SystemClock.elapsedRealtime()
        // Unforced retries are throttled to one attempt every 30 seconds
        if (!force && lastAttempt > 0 && now - lastAttempt < 30_000) return
        running = true; lastAttempt = now
        scope.launch {
            try {
                // Iterates over a list snapshot, so removals committed during the loop do not
                // disturb iteration.
                for (purchase in p.getStringSet("checkoutCloseQueue", emptySet()).orEmpty().toList()) {
                    val secret = p.getString("checkoutCloseSecret_$purchase", "") ?: ""
                    // Entries without a secret stay queued and are skipped on every pass.
                    if (secret.isBlank()) continue
                    // Cancellation is rethrown so it ends the pass; a failed status lookup gives
                    // an empty status, which leaves the purchase queued.
                    val done = try {
                        tokenApi("/purchases/$purchase/cancel", JSONObject(), secret); true
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        // Cancel failed: the purchase is done anyway once the server reports a final status
                        val status = runCatching { tokenApi("/purchases/$purchase", secret = secret) }
                            .getOrNull()?.optString("status") ?: ""
                        // Only a verified status for the purchase that is currently stored
                        // promotes it to active, and it does so with the queued secret.
                        if (status == "verified" && p.getString("purchase", "") == purchase)
                            p.edit().putString("purchaseStatus", "verified")
                                .putString("activePurchase", purchase)
                                .putString("activeSecret", secret).apply()
                        status in setOf("verified", "rejected", "revoked")
                    }
                    if (done) {
                        // Re-reads the queue instead of reusing the snapshot, so a purchase queued
                        // by failed during this pass is kept.
                        val next = p.getStringSet("checkoutCloseQueue", emptySet()).orEmpty().toMutableSet()
                        next.remove(purchase)
                        p.edit().putStringSet("checkoutCloseQueue", next).remove("checkoutCloseSecret_$purchase").commit()
                    }
                }
            } finally { running = false }
        } }
}
