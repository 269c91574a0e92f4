/*
 * Keeps per-account offline unit counters: units granted by the server, units used, and at most
 * one pending reference. sync sends the wallet id to the server and merges the returned grant into
 * the stored count. prepare spends one unit and records the reference as pending, and claimed
 * clears it. Most reads and writes hold one shared lock, so the read-then-write steps on the
 * counters cannot interleave.
 */
package com.draterex.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object OfflineUnits {
    private val lock = Any()

    // One preferences file per account, keyed by the SHA-256 of the lowercased e-mail.
    private fun prefs(context: Context) = context.getSharedPreferences(
        "offline_units_${MessageDigest.getInstance("SHA-256")
            .digest(AccountSession.email(context).lowercase(Locale.ROOT).toByteArray())
            .joinToString("") { "%02x".format(it) }}",
        Context.MODE_PRIVATE,
    )

    /**
     * Runs on the IO dispatcher because the commit writes to disk synchronously.
     */
    suspend fun walletId(context: Context): String = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val preferences = prefs(context)
            // The first call creates a 32-character hex id from a random UUID. check throws if the
            // commit fails, so an id is only returned once it is stored.
            preferences.getString("walletId", null) ?: UUID.randomUUID().toString()
                .replace("-", "")
                .also { check(preferences.edit().putString("walletId", it).commit()) }
        }
    }

    fun used(context: Context): Long = synchronized(lock) { prefs(context).getLong("used", 0) }

    fun remaining(context: Context): Long = synchronized(lock) {
        val preferences = prefs(context)
        OfflineUnitPolicy.remaining(preferences.getLong("granted", 0), preferences.getLong("used", 0))
    }

    fun pending(context: Context): Boolean =
        prefs(context).getString("pendingReference", "").orEmpty().isNotBlank()

    suspend fun sync(context: Context, accountToken: String) {
        // The preferences file is picked by account e-mail before the network call, and later
        // writes go to that same file.
        val preferences = prefs(context)
        val wallet = walletId(context)
        val grant = tokenApi(
            "/account/offline-wallet",
            JSONObject().put("walletId", wallet),
            accountToken,
            deviceId = AppDevice.id(context),
        )
        // A grant is dropped if the session token changed while the request was in flight.
        if (accountToken != AccountSession.token(context)) return
        // Throws IllegalArgumentException if the server answers for another wallet.
        require(grant.getString("walletId") == wallet)
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                check(preferences.edit().putLong(
                    "granted",
                    OfflineUnitPolicy.mergeGrant(preferences.getLong("granted", 0), grant.getLong("grantedUnits")),
                ).commit())
            }
        }
    }

    fun prepare(context: Context, reference: String): Boolean = synchronized(lock) {
        if (AppDevice.blocked(context)) return@synchronized false
        val preferences = prefs(context)
        // Repeating the current pending reference returns true without spending a second unit.
        if (preferences.getString("pendingReference", "") == reference) return@synchronized true
        val remaining = OfflineUnitPolicy.remaining(preferences.getLong("granted", 0), preferences.getLong("used", 0))
        // Short-circuits, so nothing is written when no units remain. The count and the pending
        // reference are saved in one commit.
        remaining > 0 && preferences.edit()
            .putLong("used", preferences.getLong("used", 0) + 1)
            .putString("pendingReference", reference)
            .commit()
    }

    fun claimed(context: Context, reference: String) {
        synchronized(lock) {
            val preferences = prefs(context)
            if (preferences.getString("pendingReference", "") == reference) {
                preferences.edit().remove("pendingReference").commit()
            }
        }
    }
}
