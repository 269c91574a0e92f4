/*
 * Sends a USSD transfer for a purchase only when the current SIM matches the saved requestSub id
 * and the server still reports the purchase as pending. A missing SIM, a failed fetch or a
 * non-pending status stops before any transfer and sets a message. The non-pending case also
 * refreshes access.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TokenSendTransfer(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val purchase: String,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) {
    suspend operator fun invoke() {
        val sim = TokenTransfer.subscription(context)
        // A null subscription or a different id than the one stored blocks sending from another
        // SIM.
        if (sim == null || sim.subscriptionId != prefs.getInt("requestSub", -1)) {
            message.value = "The sending SIM changed; check Settings or contact support."
        } else {
            val latest = runCatching {
                tokenApi(
                    path = "/purchases/$purchase",
                    secret = prefs.getString("secret", "").orEmpty(),
                )
            }.getOrNull()
            if (latest == null) {
                message.value = "Unable to check this purchase."
            } else if (latest.optString("status") != "pending") {
                refreshTokenAccess(context)
                revision.intValue = revision.intValue + 1
                message.value = "This checkout is already completed or closed. No transfer sent."
            } else {
                // For amountKsh 50 and recipient R the code becomes *140*50*R#. getInt and
                // getString throw if either field is absent.
                val amount = latest.getInt("amountKsh")
                val target = latest.getString("recipient")
                // USSD transfer request: *140*<amount>*<recipient>#
                val code = "*140*$amount*$target#"
                val ready = TokenTransfer.send(
                    context,
                    purchase,
                    code,
                    amount,
                    sim.subscriptionId,
                )
                // When send succeeds, the message comes from TokenPaymentPolicy applied to the
                // transferState pref as it stands after send returns.
                val update = if (ready) {
                    TokenPaymentPolicy.message(prefs.getString("transferState", "").orEmpty())
                } else {
                    "Cannot start transfer. Check permissions and running USSD sessions."
                }
                message.value = update
                revision.intValue = revision.intValue + 1
            }
        }
    }
}
