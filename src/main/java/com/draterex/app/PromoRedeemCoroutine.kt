package com.draterex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun redeemPromo(
    context: Context,
    promoCode: MutableState<String>,
    onAccessChanged: () -> Unit,
    revision: MutableIntState,
    message: MutableState<String>,
    promoDialog: MutableState<Boolean>,
    promoMessage: MutableState<String>,
    promoBusy: MutableState<Boolean>,
) {
    val outcome = runCatching {
        // Registration runs inside runCatching, so its failure is shown the same way as a failed
        // redemption.
        AppDevice.register(context)
        tokenApi(
            "/account/promo/redeem",
            JSONObject().put("app", "bingwa").put("code", promoCode.value.trim()),
            AccountSession.token(context),
            deviceId = AppDevice.id(context),
        )
    }
    outcome.onSuccess { response ->
        // Reload the account's access before the UI is told about the change.
        refreshTokenAccess(context)
        revision.intValue += 1
        message.value = response.optString("message", "Access updated.")
        promoDialog.value = false
        onAccessChanged()
    }.onFailure {
        // The dialog stays open on failure, so the error appears inside it.
        promoMessage.value = it.message ?: "Unable to redeem. Check your connection and try again."
    }
    // Runs after either outcome, so busy clears on success and failure alike.
    promoBusy.value = false
}
