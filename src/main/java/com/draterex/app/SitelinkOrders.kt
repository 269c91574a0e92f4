/*
 * Keeps this device in step with a remote order service for the signed-in account. Each cycle
 * first reports the outcome of orders it already claimed, then sends a heartbeat with local offers
 * and readiness, then claims new pending orders and records them as incoming sales that may be
 * queued for automatic USSD. Claimed jobs are stored per account in shared preferences. The last
 * heartbeat is held in this singleton's fields and shared across callers. Checks on the signed-in
 * email stop a cycle when the account changes mid-run.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SitelinkOrders {
    /**
     * Memory of the last heartbeat sent. It is not persisted, so the first cycle after a process
     * start always sends one.
     */
    private var heartbeatAccount = ""
    private var heartbeatDigest = ""
    private var heartbeatAt = 0L

    /**
     * Returns the SHA-256 of the string's UTF-8 bytes as 64 lowercase hex characters.
     */
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun draft(context: Context) = SitelinkDraftStore(context, AccountSession.email(context)).load()
    /**
     * Requires a signed-in, unblocked device with either a live draft or the per-account
     * "assigned" flag.
     */
    fun eligible(context: Context): Boolean = AccountSession.signedIn(context) &&
        !AppDevice.blocked(context) &&
        (draft(context).live || prefs(context).getBoolean("assigned", false))
    /**
     * The file name uses the email's digest, so each account gets separate jobs without the email
     * in the name.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(
        "sitelink_orders_${digest(AccountSession.email(context))}",
        Context.MODE_PRIVATE
    )

    /**
     * commit writes synchronously, and check throws if the write fails, which aborts the cycle.
     */
    private fun save(context: Context, jobs: JSONArray) = check(prefs(context).edit().putString("jobs", jobs.toString()).commit())

    private suspend fun api(context: Context, path: String, body: JSONObject) =
        tokenApi("/sitelink/device/$path", body, AccountSession.token(context), deviceId = AppDevice.id(context))

    suspend fun cycle(context: Context) {
        if (!eligible(context)) return
        val account = AccountSession.email(context)
        // This one array is changed and saved by both loops, so report digests and new claims are
        // written together.
        val jobs = JSONArray(prefs(context).getString("jobs", "[]"))
        for (index in 0 until jobs.length()) {
            if (AccountSession.email(context) != account) return
            val job = jobs.getJSONObject(index)
            // Jobs with no matching sale are skipped each cycle until a sale exists.
            val sale = SalesStore(context).find("SITELINK-${job.getString("orderId")}")
            // Orders still being delivered are reported once they settle.
            if (sale == null || sale.status in setOf(
                    "Queued for Advanced USSD",
                    "Queued for Express USSD",
                    "Advanced USSD started",
                    "Express USSD started",
                    "Awaiting verification",
                    "Order ready"
                )
            ) {
                continue
            }
            val verified = SitelinkDeliveryPolicy.verified(sale)
            // Status mapping: verified gives Fulfilled, a "Failed" sale stays Failed, and anything
            // else gives Needs review. fulfilledAt is 0 unless verified.
            val report = JSONObject()
                .put("orderId", job.getString("orderId"))
                .put("claim", job.getString("claim"))
                .put("offerVersion", job.getString("offerVersion"))
                .put("recipient", job.getString("recipient"))
                .put(
                    "status",
                    if (verified) "Fulfilled" else if (sale.status == "Failed") "Failed" else "Needs review"
                )
                .put("verificationMatched", verified)
                .put("fulfilledAt", if (verified) sale.fulfilledAt else 0L)
                .put("evidenceHash", digest(sale.carrierResponse + "\n" + sale.verificationMessage))
            val reportDigest = digest(report.toString())
            // optString gives "" for a job never reported, so its first settled report is always
            // sent.
            if (job.optString("reportDigest") != reportDigest) {
                api(context, "report", report)
                // If the account changed during the call, this throws before the digest is stored,
                // so the report is sent again later.
                check(AccountSession.email(context) == account)
                job.put("reportDigest", reportDigest)
                save(context, jobs)
            }
        }

        val offers = JSONArray()
        RuleStore(context).load().forEach { rule ->
            offers.put(
                JSONObject()
                    .put("id", rule.id)
                    .put("version", RemoteOfferCodec.version(rule))
                    .put("costMinor", rule.costMinor)
                    .put("ready", SitelinkDeliveryPolicy.ready(rule))
            )
        }
        val ready = AppProcessing.running(context) && tokenAccessAllowed(context)
        val heartbeat = JSONObject().put("ready", ready).put("offers", offers)
        val heartbeatFingerprint = digest(heartbeat.toString())
        // With the same account and fingerprint and heartbeatAt 100000, now 112000 skips and
        // 115000 sends. The fields change only after the call returns, so a failed send is retried
        // next cycle.
        val now = SystemClock.elapsedRealtime()
        // An unchanged heartbeat for the same account is resent at most every 15 seconds.
        if (
            heartbeatAccount != account ||
            heartbeatDigest != heartbeatFingerprint ||
            now - heartbeatAt >= 15_000
        ) {
            api(context, "heartbeat", heartbeat)
            heartbeatAccount = account
            heartbeatDigest = heartbeatFingerprint
            heartbeatAt = now
        }

        val pending = api(context, "pending", JSONObject())
        // A response without an orders array ends the cycle here.
        val orders = pending.optJSONArray("orders") ?: return
        for (index in 0 until orders.length()) {
            if (AccountSession.email(context) != account) return
            if (!eligible(context)) return
            val orderId = orders.getJSONObject(index).getString("orderId")
            // Anything but 12 uppercase hex characters throws, so the remaining orders are
            // abandoned.
            require(Regex("[A-F0-9]{12}").matches(orderId))
            // Orders already in jobs are never claimed twice.
            if ((0 until jobs.length()).any { jobs.getJSONObject(it).optString("orderId") == orderId }) {
                continue
            }
            val job = api(context, "claim", JSONObject().put("orderId", orderId))
            if (AccountSession.email(context) != account) return
            // The claim is saved before any delivery work, so a later failure in this iteration
            // does not lead to a repeat claim.
            jobs.put(job)
            save(context, jobs)
            val rules = RuleStore(context).load()
            val normalized = CustomerPreferences.normalizePhone(job.getString("recipient"))
            val offerVersion = job.getString("offerVersion")
            // An unusable recipient leaves the job saved but records no sale for it.
            if (normalized == null) continue
            val payment = ParsedPayment("SITELINK-$orderId", job.getLong("amountMinor"), normalized, normalized)
            val summary = SitelinkDeliveryPolicy.paymentSummary(
                job.optString("paymentReceipt"),
                payment.amountMinor,
                normalized
            )
            val prepared = SitelinkDeliveryPolicy.prepare(
                payment,
                rules,
                CustomerPreferences.blocked(context),
                summary,
                offerVersion
            )
            val (sale, outcome) = SalesStore(context).recordIncoming(prepared)
            if (SitelinkDeliveryPolicy.shouldEnqueue(sale, outcome)) {
                // Enqueueing is done on the main dispatcher. Whether to enqueue is decided from
                // the recorded sale and its outcome.
                withContext(Dispatchers.Main) { AutomaticUssd.enqueue(context, sale) }
            }
        }
    }
}
