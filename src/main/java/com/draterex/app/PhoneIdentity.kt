/*
 * Returns a 32-hex-character phone id per signed-in account. It prefers the value pinned in
 * "phone_identity" under the account's hashed key, then an older "remote_access" entry, and
 * otherwise creates a random UUID without dashes. The method is synchronized, so concurrent
 * callers cannot create and store different ids.
 */
package com.draterex.app

import android.content.Context
import java.util.UUID

internal object PhoneIdentity {
    @Synchronized
    fun id(c: Context): String {
        val email = AccountSession.email(c); val account = PhoneIdentityPolicy.account(email)
        val stablePrefs = c.getSharedPreferences("phone_identity", Context.MODE_PRIVATE); val accountKey = PhoneIdentityPolicy.key(account)
        val prefs = c.getSharedPreferences("remote_access", Context.MODE_PRIVATE)
        val stored = stablePrefs.getString(accountKey, null)
        // The older entry is looked up by the raw email first, then by the trimmed lowercase
        // account.
        val legacy = prefs.getString("device_$email", null) ?: prefs.getString("device_$account", null)
        val id = PhoneIdentityPolicy.resolve(stored, legacy) { UUID.randomUUID().toString().replace("-", "") }
        // commit runs synchronously, so a failed save throws rather than returning an id that was
        // not kept.
        if (stored == null && !stablePrefs.edit().putString(accountKey, id).commit()) error("Unable to preserve phone identity")
        // The id is mirrored under the normalized older key whenever that key is missing or
        // different.
        if (legacy != id) { check(prefs.edit().putString("device_$account", id).commit()) { "Check failed." } }; return id
    }
}
