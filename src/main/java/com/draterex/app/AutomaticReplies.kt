/*
 * Sends automatic SMS messages after sales are saved and tracks delivery for each message part.
 * The messages are customer replies, operator alerts for failed transactions and customer
 * engagement messages. onSaved compares the before and after sale lists by payment reference and
 * picks events through the policy objects. It posts each send to the main-thread handler, so the
 * send runs after onSaved returns. send re-checks the settings, resolves the phone and SIM, then
 * sends only if ReplyLedger accepts a claim on the message key; the sent broadcasts later reach
 * sentResult, which records each completed part.
 */
package com.draterex.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.json.JSONArray
import org.json.JSONObject

object AutomaticReplies {
    /**
     * Sends posted here run later on the main thread, not inside the save call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Serializes the read-modify-write of ledger entries across claim, updateResult and sentResult
     * within this process.
     */
    private val ledgerLock = Any()

    /**
     * True only when both permissions are granted and exactly one active subscription sits in the
     * configured reply slot, which defaults to 1. A null subscription list or any thrown exception
     * yields false.
     */
    fun canSend(context: Context): Boolean {
        val permissions = listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) return false
        val slot = context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).getInt("reply_slot", 1)
        return runCatching {
            val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            manager.activeSubscriptionInfoList?.count { it.simSlotIndex == slot } == 1
        }.getOrDefault(false)
    }

    fun onSaved(context: Context, before: List<Sale>, after: List<Sale>) {
        CustomerEngagement.messages(context, before, after)
        val operator = OperatorFailureSettings(context)
        if (operator.enabled()) {
            // Keyed by payment reference; if two sales share a reference, the later one wins.
            val oldBySale = before.associateBy { it.payment.reference }
            val operatorPhone = operator.phone()
            val fallbackPlans = FallbackPlanStore(context)
            after.filter {
                // fallbackRequired is told whether the sale's offer has a non-blank fallback
                // target.
                OperatorFailurePolicy.shouldNotify(
                    oldBySale[it.payment.reference],
                    it,
                    OperatorFailurePolicy.fallbackRequired(it, fallbackPlans.target(it.offerId).isNotBlank()),
                )
            }.forEach { sale ->
                handler.post {
                    // Swallowing exceptions keeps one failed send from crashing the main thread or
                    // blocking later posted sends.
                    runCatching {
                        // Passing operatorPhone sends this message down the operator path in send.
                        send(context.applicationContext, ReplyEvent(ReplyKind.Failed, sale), "BP transaction failed. Ref: {txnId}. Customer: {phone}. Offer: {offer}. Ksh {amount}. Reason: {response}", OperatorFailurePolicy.key(sale), operatorPhone)
                    }
                }
            }
        }
        val settings = ReplySettings(context)
        // Engagement messages and operator alerts above run even when customer replies are
        // switched off.
        if (!settings.enabled()) return
        val oldBySale = before.associateBy { it.payment.reference }
        val rules = RuleStore(context).load()
        // Skips sales in "Engage customer" that have no disabled alternative, and sales that have
        // just become scheduled. A sale that was already scheduled before still gets an event.
        after.forEach { sale ->
            if ((sale.status == "Engage customer" && sale.disabledAlternativeId.isBlank()) ||
                (sale.engagementState == "scheduled" && oldBySale[sale.payment.reference]?.engagementState != "scheduled")) return@forEach
            val event = ReplyPolicy.event(
                oldBySale[sale.payment.reference], sale, rules,
                settings.enabled(ReplyKind.OutsideHours), settings.enabled(ReplyKind.AlternativeOffer),
            )
            val app = context.applicationContext
            // The kind is checked again inside send, because settings may change before the posted
            // block runs.
            if (event != null && settings.enabled(event.kind)) {
                handler.post {
                    runCatching {
                        send(app, event)
                    }
                }
            }
        }
    }

    fun pausedRepliesEnabled(context: Context): Boolean =
        ReplySettings(context).run { enabled() && enabled(ReplyKind.Paused) }

    /**
     * The key combines reference, engagement count and state, so each new count or state gets its
     * own ledger entry.
     */
    fun engagement(context: Context, sale: Sale, template: String) {
        handler.post { runCatching { send(context.applicationContext, ReplyEvent(ReplyKind.AlreadyRecommended, sale), template, "engagement:${sale.payment.reference}:${sale.engagementCount}:${sale.engagementState}") } }
    }

    private fun send(context: Context, event: ReplyEvent, customTemplate: String? = null, customKey: String? = null, operatorPhone: String? = null) {
        val settings = ReplySettings(context)
        // The alert is dropped if alerts were disabled or the phone changed since posting. It is
        // also dropped if the stored sale no longer equals the captured one or no longer
        // qualifies.
        if (operatorPhone != null) {
            val operator = OperatorFailureSettings(context)
            if (!operator.enabled() || operator.phone() != operatorPhone) return
            val current = SalesStore(context).find(event.sale.payment.reference) ?: return
            if (current != event.sale || !OperatorFailurePolicy.shouldNotify(null, current, OperatorFailurePolicy.fallbackRequired(current, FallbackPlanStore(context).target(current.offerId).isNotBlank()))) return
        } else {
            // Messages with a custom template skip the reply settings and depend only on
            // CustomerEngagement being enabled.
            if (customTemplate == null && (!settings.enabled() || !settings.enabled(event.kind))) return
            if (customTemplate != null && !CustomerEngagement.enabled(context)) return
        }
        // If the number cannot be normalized, the send stops without any ledger entry.
        val phone = CustomerPreferences.normalizePhone(operatorPhone ?: EngagementPolicy.contact(event.sale)) ?: return
        // The block list applies only to customer messages, never to the operator.
        if (operatorPhone == null && CustomerPreferences.blocked(context).contains(phone)) return
        // A blank rendered body also returns without recording anything.
        val body = ReplyPolicy.render(customTemplate ?: settings.template(event.kind), event.sale).ifBlank { return }
        val ledger = context.getSharedPreferences("automatic_reply_log", Context.MODE_PRIVATE)
        val key = customKey ?: ReplyPolicy.key(event)
        val permissions = listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // Without permission, the key is still claimed with the failure status and 0 parts, and no
        // SMS goes out.
        if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            claim(context, event, key, ledger, "SMS permission needed"); return
        }
        val slot = if (operatorPhone != null) OperatorFailureSettings(context).slot()
            else context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).getInt("reply_slot", 1)
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // singleOrNull returns null when no subscription or more than one matches, and a negative
        // slot never matches. For example, slot -1 gives "Selected reply SIM unavailable".
        val subscription = runCatching { manager.activeSubscriptionInfoList?.singleOrNull { slot >= 0 && it.simSlotIndex == slot } }.getOrNull()
            ?: run { claim(context, event, key, ledger, "Selected reply SIM unavailable"); return }
        val prepared = runCatching {
            val sms = SmsManager.getSmsManagerForSubscriptionId(subscription.subscriptionId)
            sms to sms.divideMessage(body)
        }.getOrNull() ?: run { claim(context, event, key, ledger, "Could not prepare SMS"); return }
        val (sms, parts) = prepared
        // The SMS is sent only if the ledger accepts this key, with the part count stored for
        // sentResult.
        if (!claim(context, event, key, ledger, "Sending", parts.size)) return
        // Every intent uses request code 0, so the per-key, per-part data URI keeps the intents
        // distinct and stops FLAG_UPDATE_CURRENT from overwriting one part's extras with
        // another's.
        val sentIntents = ArrayList<PendingIntent>(parts.indices.map { part ->
            PendingIntent.getBroadcast(context, 0, Intent(context, ReplySentReceiver::class.java)
                .setAction("com.draterex.app.REPLY_SENT")
                .setData(Uri.parse("bingwa-reply:${Uri.encode(key)}:$part"))
                .putExtra("key", key).putExtra("part", part),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        })
        // If the send call throws, the entry is marked as failed, but its part count stays as
        // claimed.
        runCatching { sms.sendMultipartTextMessage(phone, null, parts, sentIntents, null) }
            .onFailure { updateResult(context, key, "Could not send SMS") }
    }

    /**
     * Builds a fresh entry with an empty completed list and failed set to false. lastResult is
     * written only when ReplyLedger accepts the claim, and the return value tells send whether to
     * proceed.
     */
    private fun claim(context: Context, event: ReplyEvent, key: String, ledger: SharedPreferences, status: String, parts: Int = 0): Boolean {
        synchronized(ledgerLock) {
            val replies = ReplyLedger(context)
            val value = JSONObject().put("status", status).put("parts", parts).put("completed", JSONArray())
                .put("failed", false).put("reference", event.sale.payment.reference).put("kind", event.kind.name).put("at", System.currentTimeMillis())
            if (!replies.claim(key, value)) return false
            ledger.edit().putString("lastResult", "${event.kind.title}: $status").commit(); return true
        }
    }

    /**
     * Does nothing if the key was never claimed.
     */
    private fun updateResult(context: Context, key: String, status: String) {
        synchronized(ledgerLock) {
            val ledger = context.getSharedPreferences("automatic_reply_log", Context.MODE_PRIVATE); val replies = ReplyLedger(context)
            val value = replies.get(key) ?: return; replies.update(key, value.put("status", status)); ledger.edit().putString("lastResult", "${value.optString("kind")}: $status").commit()
        }
    }

    /**
     * Ignores parts outside the claimed range and parts already reported. For example, with 3
     * parts, results 0 OK and 1 OK give "Sending", and then 2 OK gives "Sent".
     */
    fun sentResult(context: Context, key: String, part: Int, result: Int) {
        synchronized(ledgerLock) {
            val ledger = context.getSharedPreferences("automatic_reply_log", Context.MODE_PRIVATE); val replies = ReplyLedger(context)
            val value = replies.get(key) ?: return; if (part !in 0 until value.optInt("parts")) return
            val completed = value.getJSONArray("completed"); if ((0 until completed.length()).any { completed.getInt(it) == part }) return
            // Once any part fails, failed stays true, and each later failure overwrites
            // failureCode.
            completed.put(part); if (result != Activity.RESULT_OK) value.put("failed", true).put("failureCode", result)
            val status = when { value.optBoolean("failed") -> "SMS failed (code ${value.optInt("failureCode")})"
                completed.length() >= value.optInt("parts") -> "Sent"; else -> "Sending" }
            replies.update(key, value.put("status", status)); ledger.edit().putString("lastResult", "${value.optString("kind")}: $status").commit()
        }
    }
}
