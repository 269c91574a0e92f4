/*
 * Decides whether a sale may go on to token work, holding one in-memory permit tied to a payment
 * reference and the account token. prepare grants it once OfflineUnits reserves units, and
 * finished releases it only for that same reference.
 */
package com.draterex.app

import android.content.Context
import android.widget.Toast

internal object TokenRun {
    private var permit: String? = null
    private var permitAccount: String? = null
    val busy: Boolean get() = false
    fun hasPermit(context: Context) =
        permit != null && permitAccount == AccountSession.token(context)
    fun awaiting(context: Context) = OfflineUnits.pending(context)

    fun prepare(context: Context, sale: Sale, resume: () -> Unit): Boolean {
        if (AppDevice.blocked(context)) return false
        if (!tokenBackendConfigured()) return true
        if (tokenPreferences(context).getLong("expiresAt", 0) >
            System.currentTimeMillis()
        ) return true
        if (permit == sale.payment.reference && hasPermit(context)) return true
        // On failure the sale keeps its status with a review note, and prepare returns false.
        if (!OfflineUnits.prepare(context, sale.payment.reference)) {
            SalesStore(context).transition(sale.payment.reference, sale.status, "Needs review: no offline USSD units available")
            Toast.makeText(context, "Connect to the internet to load purchased units, or buy more tokens.", Toast.LENGTH_SHORT).show(); return false
        }
        permit = sale.payment.reference
        permitAccount = AccountSession.token(context)
        return true
    }

    fun finished(reference: String) {
        if (permit == reference) {
            permit = null; permitAccount = null
        }
    }

    fun claimed(context: Context, reference: String) =
        OfflineUnits.claimed(context, reference)
}
