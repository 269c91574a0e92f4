/*
 * Tracks this phone's access state for the signed-in account and moves that account's data between
 * phones. The state, pending transfer ids, the transfer code and incoming transfer details live in
 * a SharedPreferences file named after the account email. register refreshes them from the device
 * endpoint under a mutex. send exports an archive, opens or resumes a transfer and uploads it in
 * 128 KiB Base64 parts. receive redeems a code, downloads and verifies the parts, restores them
 * and completes the transfer, while cancel drops an outgoing transfer and returns the phone to
 * active.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object AppDevice {
    private val mutex = Mutex()

    /**
     * Each account email gets its own preferences file, so switching accounts reads a separate
     * state, transfer and code.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(
        "device_access_${AccountSession.email(c)}",
        Context.MODE_PRIVATE
    )

    fun id(c: Context): String = PhoneIdentity.id(c)

    /**
     * With a token backend configured, any state other than "active" blocks the device, including
     * the empty default before the first register.
     */
    fun blocked(c: Context): Boolean =
        tokenBackendConfigured() && prefs(c).getString("state", "") != "active"
    fun state(c: Context): String = prefs(c).getString("state", "").orEmpty()

    /**
     * The commit result is checked, so the new state is on disk before RemoteAccess is notified
     * and the connection service is ensured.
     */
    internal fun setState(c: Context, value: String) {
        check(prefs(c).edit().putString("state", value).commit())
        RemoteAccess.changed()
        RemoteConnectionService.ensure(c)
    }

    /**
     * deviceId is put into the caller's JSONObject in place. The account token and device id are
     * also passed to tokenApi.
     */
    suspend fun call(c: Context, action: String, value: JSONObject = JSONObject()): JSONObject =
        tokenApi("/account/devices/$action", value.put("deviceId", id(c)), AccountSession.token(c), null, id(c))

    /**
     * The token is captured before the request, so a sign-out or account switch during the call
     * throws "Account changed" before any response field is stored.
     */
    suspend fun register(c: Context): JSONObject = mutex.withLock {
        val owner = AccountSession.token(c)
        if (state(c).isBlank())
            // A phone with no stored state resets expiresAt and verifiedAt in the token
            // preferences to 0 before registering.
            check(tokenPreferences(c).edit().putLong("expiresAt", 0).putLong("verifiedAt", 0).commit())
        val response = call(
            c,
            "register",
            JSONObject()
                .put("walletId", OfflineUnits.walletId(c))
                .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
        )
        if (owner != AccountSession.token(c)) error("Account changed")
        // An "outgoing" value that is blank or the literal text "null" is ignored, so a previously
        // stored id is kept.
        response.optString("outgoing").let { if (it.isBlank() || it == "null") null else it }
            ?.let { check(prefs(c).edit().putString("outgoing", it).commit()) }
        val local = state(c)
        val remote = response.getString("state")
        // While locking, keep the local state until an outgoing transfer exists.
        if (local != "locking" || prefs(c).contains("outgoing")) setState(c, remote)
        // check() reads this timestamp for its 60-second throttle.
        prefs(c).edit().putLong("checked", System.currentTimeMillis()).apply()
        response.optJSONObject("incoming")?.let {
            prefs(c).edit().putString("incoming", it.toString()).commit()
        }
        response
    }

    /**
     * Returns early when signed out, or when a state exists and the last register was under 60,000
     * ms ago. For example, checked 45 s ago returns, while 61 s ago registers again. Once active,
     * token access is refreshed, and express USSD resumes and automatic USSD drains on the main
     * thread if processing is running and allowed.
     */
    suspend fun check(c: Context) {
        if (!AccountSession.signedIn(c)) return
        val p = prefs(c)
        if (System.currentTimeMillis() - p.getLong("checked", 0) < 60_000 && p.contains("state")) return
        register(c)
        if (state(c) == "active") {
            refreshTokenAccess(c)
            withContext(Dispatchers.Main) {
                if (AppProcessing.running(c) && tokenAccessAllowed(c)) {
                    ExpressUssd.resume(c)
                    AutomaticUssd.drain()
                }
            }
        }
    }

    /**
     * Streams the file through SHA-256 in 128 KiB chunks and returns the 32-byte hash as 64
     * lowercase hex characters.
     */
    private fun digest(file: File): String = MessageDigest.getInstance("SHA-256").run {
        file.inputStream().use { input ->
            val data = ByteArray(128 * 1024)
            while (true) {
                val size = input.read(data)
                if (size < 0) break
                update(data, 0, size)
            }
        }
        digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A non-active phone may only resume a transfer that is transferring, with a stored id and an
     * existing archive. An active phone must have no USSD session or started sale. It is then
     * locked, processing stops, the archive is exported and a transfer begins with the used units.
     */
    suspend fun send(c: Context): String {
        register(c)
        val archive = File(c.filesDir, "phone-transfer-out.zip")
        val transfer = prefs(c).getString("outgoing", "").orEmpty()
        val transferId =
            if (state(c) != "active") {
                check(state(c) == "transferring" && transfer.isNotBlank() && archive.exists()) { "Cancel the current transfer first" }
                transfer
            } else {
                withContext(Dispatchers.Main) {
                    val active = UssdSession.onEnd != null ||
                        SalesStore(c).load().any { it.status == "Advanced USSD started" || it.status == "Express USSD started" }
                    check(!active) { "Wait for the current transaction to finish" }
                    setState(c, "locking")
                    AppProcessing.setRunning(c, false)
                }
                withContext(Dispatchers.IO) { PhoneArchive.export(c, archive) }
                call(c, "begin", JSONObject().put("used", OfflineUnits.used(c)))
                    .getString("id").also {
                        // Storing the new transfer id also clears any earlier code.
                        check(prefs(c).edit().putString("outgoing", it).remove("code").commit())
                        setState(c, "transferring")
                    }
            }
        val checksum = digest(archive)
        // Ceiling division by 131,072 bytes. For example, 300,000 bytes gives (300000 + 131071) /
        // 131072 = 3 parts.
        val parts = ((archive.length() + 128 * 1024 - 1) / (128 * 1024)).toInt()
        // Try to finish first; the parts are uploaded only if that fails.
        runCatching {
            call(c, "finish", JSONObject().put("id", transferId).put("parts", parts).put("checksum", checksum))
                .getString("code").also {
                    check(prefs(c).edit().putString("code", it).commit())
                }
        }.getOrNull()?.let { return it }
        archive.inputStream().use { input ->
            val data = ByteArray(128 * 1024)
            var part = 0
            while (true) {
                val size = input.read(data)
                if (size < 0) break
                call(
                    c,
                    "part",
                    JSONObject()
                        .put("id", transferId)
                        .put("part", part++)
                        .put(
                            "data",
                            Base64.encodeToString(data, 0, size, Base64.NO_WRAP)
                        )
                )
                // Waits 650 ms after each uploaded part.
                delay(650)
            }
        }
        // This second finish is not wrapped, so its failure reaches the caller.
        return call(c, "finish", JSONObject().put("id", transferId).put("parts", parts).put("checksum", checksum))
            .getString("code").also { check(prefs(c).edit().putString("code", it).commit()) }
    }

    /**
     * Any outgoing transfer is cancelled remotely first. If register then reports a state other
     * than active, the error is thrown and the local outgoing id and code are kept.
     */
    suspend fun cancel(c: Context) {
        val transfer = prefs(c).getString("outgoing", "").orEmpty()
        if (transfer.isNotBlank()) call(c, "cancel", JSONObject().put("id", transfer))
        register(c).let {
            check(it.getString("state") == "active") { "This phone has already been replaced" }
        }
        prefs(c).edit().remove("outgoing").remove("code").commit()
        setState(c, "active")
    }

    fun transferCode(c: Context): String = prefs(c).getString("code", "").orEmpty()

    /**
     * A server-side or locally stored incoming transfer is resumed without redeeming again. A
     * fresh redeem requires an empty sales history, stops processing, stores the redeemed transfer
     * and sets the state to importing.
     */
    suspend fun receive(c: Context, code: String) {
        val me = register(c)
        val transfer = me.optJSONObject("incoming")
            ?: prefs(c).getString("incoming", null)?.let(::JSONObject)
            ?: run {
                check(withContext(Dispatchers.IO) { SalesStore(c).load().isEmpty() }) { "Use a new phone with no transaction history" }
                withContext(Dispatchers.Main) {
                    AppProcessing.setRunning(c, false)
                }
                call(c, "redeem", JSONObject().put("code", code.trim())).also {
                    check(prefs(c).edit().putString("incoming", it.toString()).commit())
                    setState(c, "importing")
                }
            }
        val transferId = transfer.getString("id")
        val archive = File(c.filesDir, "phone-transfer-in.zip")
        // "imported" holds the id already restored, so a retry after restore skips download and
        // restore and goes straight to complete.
        if (prefs(c).getString("imported", "") != transferId) {
            withContext(Dispatchers.IO) {
                archive.outputStream().use { output ->
                    repeat(transfer.getInt("parts")) { number ->
                        val part = call(c, "download", JSONObject().put("id", transferId).put("part", number))
                        output.write(Base64.decode(part.getString("data"), Base64.NO_WRAP))
                        delay(650)
                    }
                }
            }
            // A checksum mismatch throws before restore. The next attempt rewrites the archive
            // from the start, because outputStream truncates it.
            check(digest(archive) == transfer.getString("checksum")) { "Transfer data is incomplete. Retry the import." }
            if (prefs(c).getString("imported", "") != transferId) {
                withContext(Dispatchers.IO) { PhoneArchive.restore(c, archive, transferId) }
                check(prefs(c).edit().putString("imported", transferId).commit())
            }
        }
        // Only after complete succeeds is the phone set active and the stored incoming transfer
        // dropped. Units are then synced and token access is refreshed.
        call(c, "complete", JSONObject().put("id", transferId).put("checksum", transfer.getString("checksum")))
        setState(c, "active")
        prefs(c).edit().remove("incoming").commit()
        OfflineUnits.sync(c, AccountSession.token(c))
        refreshTokenAccess(c)
    }
}
