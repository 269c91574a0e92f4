/*
 * Keeps a listener on a fixed list of preference files for as long as the calling coroutine runs,
 * telling RemoteAccess about changes and calling RemoteConnectionService.ensure for
 * connection-related keys, and marks this account's stored results as finished once at start.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray

internal suspend fun watchRemoteAccess(c: Context) {
    // The device_access file name uses the email read at call time, so a later account change is
    // not picked up here.
    val watched = listOf(
        "sales", "bundle_rules", "ussd_execution", "sms_capture", "dashboard", "token_access",
        "remote_balance_request", "remote_access", "bingwa_account",
        "device_access_" + AccountSession.email(c)
    ).map { c.getSharedPreferences(it, Context.MODE_PRIVATE) }
    val changed = SharedPreferences.OnSharedPreferenceChangeListener { pref, key ->
        if (pref == RemoteAccess.prefs(c) && key != "enabled" && key != "account") return@OnSharedPreferenceChangeListener
        RemoteAccess.changed()
        // A null key is not in the set, so it only triggers changed().
        if (key in setOf("enabled", "account", "email", "token", "state"))
            RemoteConnectionService.ensure(c)
    }
    watched.forEach { it.registerOnSharedPreferenceChangeListener(changed) }
    val account = AccountSession.email(c)
    RemoteTokenPurchase.recover(c)
    // Mark every stored result of this account as finished; failures are ignored.
    runCatching {
        val array = JSONArray(RemoteAccess.prefs(c).getString("results_" + account, "[]"))
        for (i in 0 until array.length()) array.getJSONObject(i).put("finished", true)
        // check turns a failed commit into an exception, which runCatching absorbs.
        check(RemoteAccess.prefs(c).edit().putString("results_" + account, array.toString()).commit())
    }
    try {
        // Keeps the listeners registered until this job is cancelled.
        coroutineScope {
            awaitCancellation()
        }
    } finally {
        // The same listener instance must be passed back so each file drops it.
        watched.forEach { it.unregisterOnSharedPreferenceChangeListener(changed) }
    }
}
