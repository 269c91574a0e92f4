package com.draterex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

// Account relay receive mode. A phone the operator turns on keeps one long-poll
// open to the signed-in account; relayed payment messages are parsed in-app
// and recorded through the same receiving path as a direct SMS.
object RelayInbox {
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("relay_inbox", Context.MODE_PRIVATE)

    fun eligible(c: Context) = AccountSession.signedIn(c) && !AppDevice.blocked(c) &&
        prefs(c).getBoolean("enabled", false) && prefs(c).getString("owner", "") == AccountSession.email(c)

    fun ensure(c: Context, retry: Boolean = true) {
        RelayRecovery.schedule(c)
        if (eligible(c)) runCatching { c.startForegroundService(Intent(c, RelayInboxService::class.java)) }
            .onFailure {
                prefs(c).edit().putString("startError", it.javaClass.simpleName).apply()
                if (retry) RelayRecovery.schedule(c, true)
            }
        else c.stopService(Intent(c, RelayInboxService::class.java))
    }

    fun online(c: Context): Boolean {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        // Without an active network the capabilities are null, which counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The deviceId is put into the passed object itself.
     */
    suspend fun call(c: Context, path: String, value: JSONObject = JSONObject()) = tokenApi(
        "/account/relay/$path", value.put("deviceId", AppDevice.id(c)),
        AccountSession.token(c), timeoutMs = 30000)

    // Record one relayed message through the same in-app receiving path as a
    // direct SMS. Contract (the caller acks the server only on return):
    //  - returns normally    -> safe to acknowledge (recorded, duplicate, or
    //                           skipped paybill);
    //  - throws              -> not acknowledged; the server redelivers.
    @Synchronized
    fun record(c: Context, reference: String, body: String, received: Long) {
        check(eligible(c)) { "Payment receiving is off." }
        // The body must be at most 6000 characters. The receive time must be positive and no more
        // than 300000 ms (5 minutes) ahead of this device's clock. A failure throws, so the
        // message is redelivered.
        require(body.length <= 6000 && received > 0L && received <= System.currentTimeMillis() + 300000L)
        // Paybill messages are skipped unless the customer enabled paybill processing.
        if (PaymentParser.type(body) == "paybill" &&
            !customerPreferences(c).getBoolean("process_paybill", false)) return
        val payment = PaymentParser.parse(body)
            ?: throw IllegalStateException("Payment format not recognised.")
        // The reference the server reported must match the one parsed from the text.
        check(payment.reference == reference) { "Transaction ID mismatch." }
        // Idempotent by transaction id within the shared SQLite ledger. A retry
        // never double-records, and a same-id different message refuses by
        // throwing so the server keeps it for review.
        val store = SalesStore(c)
        val existing = store.find(reference)
        if (existing != null) {
            // Whitespace is collapsed before comparing, so "Paid  Ksh\n100" and "Paid Ksh 100"
            // count as the same message, not a conflict.
            val previously = existing.paymentMessage.replace(Regex("\\s+"), " ").trim()
            val current = body.replace(Regex("\\s+"), " ").trim()
            if (previously != current) throw IllegalStateException("Conflicting receipt; review required.")
            return
        }
        // A reference already in the transaction database is treated as handled and returns, so it
        // is acknowledged without being recorded again.
        if (TransactionDatabase.get(c).containsReference(reference)) return
        val prepared = PaymentRecording.prepare(
            payment, RuleStore(c).load(), "Pilot Relay", CustomerPreferences.blocked(c), body)
            .copy(recordedAt = received)
        val (sale, reply) = store.recordIncoming(prepared)
        // The row is looked up again after saving. If it is missing, this throws so the server
        // keeps the message.
        check(store.find(reference) != null) { "Unable to save payment; retry later." }
        if (sale.status != "Pending: app stopped" && reply.startsWith("Payment recorded.") &&
            sale.ussd != null) {
            Handler(Looper.getMainLooper()).post { AutomaticUssd.enqueue(c, sale) }
        }
    }

    suspend fun syncDeletes(c: Context) {
        LanInbox.pendingDeletes(c).forEach { relayId ->
            if (!LanInbox.beginCloudDelete(c, relayId)) return@forEach
            val ok = runCatching { call(c, "delete", JSONObject().put("relayId", relayId)) }.isSuccess
            LanInbox.finishCloudDelete(c, relayId, ok)
        }
    }

    // Publishes the pairing code only when the account/code marker has changed.
    suspend fun syncCode(c: Context) {
        val code = LanInbox.code(c)
        val marker = "${AccountSession.email(c)}:$code"
        // The marker includes the email, so a new account or code republishes.
        if (prefs(c).getString("syncedCode", "") == marker) return
        // Register the device before publishing its code.
        AppDevice.register(c)
        call(c, "code", JSONObject().put("code", code))
        // The marker is stored only after the call succeeds. A failed publish is retried on the
        // next sync.
        prefs(c).edit().putString("syncedCode", marker).apply()
    }

    suspend fun receive(c: Context) {
        val body = call(c, "inbox", JSONObject().put("wait", true))
        val messages = body.getJSONArray("messages")
        val ack = JSONArray()
        for (index in 0 until messages.length()) {
            if (!eligible(c)) break  // acknowledged work is safe; this turn stops.
            val item = messages.getJSONObject(index)
            record(
                c, item.getString("reference"), item.getString("body"),
                item.getLong("receivedAt"))
            ack.put(item.getString("id"))
        }
        // The ack is sent only after the whole loop finishes. If any record throws, the batch goes
        // unacknowledged, including items already saved. They come back on redelivery and return
        // early as duplicates.
        if (ack.length() > 0) call(c, "ack", JSONObject().put("ids", ack))
    }
}
