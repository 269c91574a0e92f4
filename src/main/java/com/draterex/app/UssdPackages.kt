package com.draterex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager

// Packages allowed to show carrier dialogs: the default dialer, the phone
// and telephony UIs, and the package of every SIM phone account.
object UssdPackages {
    /**
     * Any exception yields null. A blank default dialer falls back to resolving ACTION_DIAL.
     */
    fun dialer(ctx: Context): String? = runCatching {
        val tm = ctx.getSystemService(TelecomManager::class.java)
        tm.defaultDialerPackage?.takeIf { it.isNotBlank() }
            ?: ctx.packageManager
                .resolveActivity(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:")),
                    PackageManager.MATCH_DEFAULT_ONLY,
                )
                ?.activityInfo
                ?.packageName
    }.getOrNull()

    /**
     * The two fixed packages are always included, even when no dialer resolves. Duplicates
     * collapse in the set.
     */
    fun allowed(ctx: Context): Set<String> = buildSet {
        dialer(ctx)?.let { add(it) }
        add("com.android.phone")
        add("com.samsung.android.app.telephonyui")
        SimAccountRouting.accounts(ctx).forEach { add(it.componentName.packageName) }
    }
}
