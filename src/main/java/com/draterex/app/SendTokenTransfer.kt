/*
 * Pays a pending checkout by dialling a USSD transfer. It proceeds only while the sending SIM and
 * its detected number match those stored for the checkout, and while the account and SIM selection
 * stay unchanged. Any failed check sets a message and returns without sending. The finally block
 * clears the busy flag and bumps the revision on every exit, including early returns.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun sendTokenTransfer(
    context: Context,
    prefs: SharedPreferences,
    purchase: String,
    message: MutableState<String>,
    revision: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        val sub = TokenTransfer.subscription(context) ?: run { message.value = "The sending SIM changed; check Settings or contact support."; return }
        if (sub.subscriptionId != prefs.getInt("requestSub", -1)) { message.value = "The sending SIM changed; check Settings or contact support."; return }
        // Turns the callback-based number detection into a suspending call. A null number ends the
        // function, after any detection error has been shown.
        val number = suspendCancellableCoroutine<String?> { continuation ->
            TokenTransfer.detectNumber(context, sub.subscriptionId) { detected, error ->
                if (error != null) message.value = error
                // Guards against resuming twice or after cancellation.
                if (continuation.isActive) continuation.resume(detected)
            }
        } ?: return
        if (number != prefs.getString("requestPhone", "")) { message.value = "This checkout belongs to a different sending number. No payment started."; return }
        val selection = SimNumberCache.selection(context) ?: return
        // Captured before the network call, so a sign-in change during the fetch is caught below.
        val checkoutAccount = AccountSession.token(context)
        val purchaseResult = runCatching { tokenApi("/purchases/$purchase", token = prefs.getString("secret", "").orEmpty()) }
        purchaseResult.onSuccess { detail ->
            if (detail.optString("status") != "pending") { refreshTokenAccess(context); revision.intValue += 1; message.value = "This checkout is already completed or closed. No transfer sent."; return }
            // Rechecked after the fetch, because the account, block state or SIM may have changed
            // while waiting.
            if (checkoutAccount != AccountSession.token(context) || AppDevice.blocked(context) || SimNumberCache.selection(context) != selection || SimNumberCache.read(context, selection) != number) { message.value = "Account or SIM changed. No payment started."; return }
            val amount = detail.getInt("amountKsh")
            // With amountKsh 50 and recipient 123, the dialled string is *140*50*123#; on success
            // the message is built from the stored transfer state and message.
            message.value = if (TokenTransfer.send(context, purchase, "*140*$amount*${detail.getString("recipient")}#", amount, sub.subscriptionId)) TokenPaymentPolicy.message(prefs.getString("transferState", "").orEmpty(), prefs.getString("transferMessage", "").orEmpty()) else "Cannot start transfer. Check permissions and running USSD sessions."
        }
        purchaseResult.onFailure { message.value = "Unable to check this purchase." }
    } finally {
        busy.value = false
        revision.intValue += 1
    }
}
