/*
 * Redeems the trimmed promo code on the server using the account token and device id, then shows
 * the outcome in Compose state. On success it refreshes access, bumps the revision, shows the
 * server's message and closes the dialog. On failure it only sets the dialog's error text.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun redeemPromo(
    context: Context,
    promoCode: MutableState<String>,
    onAccessChanged: () -> Unit,
    revision: MutableIntState,
    message: MutableState<String>,
    promoDialog: MutableState<Boolean>,
    promoMessage: MutableState<String>,
    promoBusy: MutableState<Boolean>
) {
    runCatching {
        AppDevice.register(context)
        tokenApi("/account/promo/redeem", JSONObject().put("app", "bingwa").put("code", promoCode.value.trim()), AccountSession.token(context), deviceId = AppDevice.id(context))
    }.onSuccess { result ->
        refreshTokenAccess(context)
        revision.intValue++
        message.value = result.optString("message", "Access updated.")
        promoDialog.value = false
        onAccessChanged()
    }.onFailure { promoMessage.value = it.message ?: "Unable to redeem. Check your connection and try again." }
    // Reset after either outcome, because failures inside runCatching are caught rather than
    // thrown.
    promoBusy.value = false
}
