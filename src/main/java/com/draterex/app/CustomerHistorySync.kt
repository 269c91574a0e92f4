/*
 * Uploads stored customer records to the account server one page per call to batch, resuming from
 * a cursor kept in per-account preferences. initialize records a cutoff time that batch passes to
 * CustomerHistoryPolicy.belongs; if initialize has not run, batch reads the cutoff as
 * Long.MAX_VALUE. Each call reads a page, filters and sends its rows with running counters, then
 * saves the cursor. On the last page it sets lastDone and clears the pass state, so a new pass
 * starts only when CustomerHistoryPolicy.due allows it.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object CustomerHistorySync {
    /**
     * The file name embeds a key derived from the signed-in email, so each account keeps its own
     * cursor, pass ID and counters.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(
        "customer_upload_${PhoneIdentityPolicy.key(AccountSession.email(c))}", Context.MODE_PRIVATE
    )

    fun initialize(c: Context) {
        val prefs = prefs(c)
        // The cutoff is written only once, from the app's last update time clamped to at least 0;
        // commit is synchronous and check throws if it fails.
        if (!prefs.contains("cutoff")) check(
            prefs.edit().putLong("cutoff", c.packageManager.getPackageInfo(c.packageName, 0).lastUpdateTime.coerceAtLeast(0)).commit()
        )
    }

    suspend fun batch(c: Context): Boolean {
        val token = AccountSession.token(c); val email = AccountSession.email(c)
        if (token.isBlank() || !RemoteAccess.enabled(c) || AppDevice.blocked(c)) return false
        val prefs = prefs(c)
        if (!CustomerHistoryPolicy.due(prefs.getLong("lastDone", 0L), System.currentTimeMillis())) return false
        // If no pass ID is stored, a random UUID with dashes removed is saved and reused for every
        // page until the pass completes.
        val passId = prefs.getString("pass", "").orEmpty().ifBlank { UUID.randomUUID().toString().replace("-", "").also { check(prefs.edit().putString("pass", it).commit()) } }
        var cursor = prefs.getString("after", "").orEmpty()
        val page = TransactionDatabase.get(c).customerHistoryPage(cursor)
        val rows = JSONArray()
        page.first.forEach { (ref, raw) ->
            val point = try { JSONObject(raw) } catch (e: JSONException) {
                // Payloads that are not valid JSON are sent as a placeholder row.
                rows.put(JSONObject().put("reference", "unreadable").put("phone", "").put("name", "").put("recordedAt", 0)); return@forEach
            }
            // Rows that belongs() rejects are skipped, but the cursor still moves past them.
            if (CustomerHistoryPolicy.belongs(
                    point.optString("customerAccount"), email, point.optLong("recordedAt"), prefs.getLong("cutoff", Long.MAX_VALUE)
                )
            ) {
                rows.put(JSONObject().put("reference", ref).put("phone", point.optString("phone")).put("name", point.optString("customerName")).put("recordedAt", point.optLong("recordedAt")))
            }
        }
        // Token and remote access are checked again after the read, so a sign-out or disable
        // during the scan drops the page without saving progress.
        if (AccountSession.token(c) != token || !RemoteAccess.enabled(c)) return false
        val complete = !page.second
        var total = prefs.getLong("scanned", 0)
        var incomplete = prefs.getLong("incomplete", 0)
        // An empty page is posted only if it is the last one, so the server still receives the
        // completion flag.
        if (rows.length() > 0 || complete) {
            val response = tokenApi(
                "/account/customers/history", JSONObject().put("deviceId", AppDevice.id(c)).put("passId", passId).put("rows", rows)
                    .put("readBefore", total).put("incompleteBefore", incomplete).put("complete", complete), token = token,
                compress = RemoteAccess.canCompress(token)
            )
            // The server's counts replace the local ones and are sent back as readBefore and
            // incompleteBefore with the next page.
            total = response.getLong("scanned"); incomplete = response.getLong("incompleteTotal")
        }
        if (AccountSession.token(c) != token || !RemoteAccess.enabled(c)) return false
        // If the page had no rows, the old cursor is kept.
        val edit = prefs.edit().putString("after", page.first.lastOrNull()?.first ?: cursor).putLong("scanned", total).putLong("incomplete", incomplete)
        if (complete) edit.putLong("lastDone", System.currentTimeMillis()).remove("after").remove("pass").remove("scanned").remove("incomplete")
        // Returns true while more pages remain, so the caller can call batch again.
        check(edit.commit()); return page.second
    }
}
