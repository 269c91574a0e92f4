package com.draterex.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reloads this account's access expiry from the backend. A failed check keeps what is stored, so
 * an offline phone or a revoked session never throws here.
 */
suspend fun refreshTokenAccess(c: Context) {
    val token = AccountSession.token(c)
    if (token.isBlank()) return
    runCatching { tokenApi("/account/access", null, token, null, AppDevice.id(c)) }.onSuccess {
        // A reply for an account that signed out meanwhile is dropped.
        if (token == AccountSession.token(c)) tokenPreferences(c).edit()
            .putLong("expiresAt", it.optLong("expiresAt")).putLong("verifiedAt", System.currentTimeMillis()).commit()
    }
}

/** Unexpired access time, or offline units left or held, allow a run (TokenRun.prepare picks which). */
fun tokenAccessAllowed(c: Context): Boolean = !tokenBackendConfigured() ||
    tokenPreferences(c).getLong("expiresAt", 0) > System.currentTimeMillis() ||
    OfflineUnits.remaining(c) > 0 || OfflineUnits.pending(c)

fun tokenAccessLabel(c: Context): String {
    val expires = tokenPreferences(c).getLong("expiresAt", 0)
    val units = OfflineUnits.remaining(c)
    return when {
        !tokenBackendConfigured() -> "Not required"
        AppDevice.blocked(c) -> "Paused on this phone"
        expires > System.currentTimeMillis() -> "Active until " + SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(Date(expires))
        units > 0 -> "$units offline units"
        else -> "Inactive: buy or renew a token"
    }
}
