/*
 * Asks the token API to cancel a purchase with the stored secret, then marks the purchase rejected
 * in preferences and shows a message for success or failure.
 */
package com.draterex.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun cancelPurchase(
    purchase: String,
    prefs: SharedPreferences,
    message: MutableState<String>,
    revision: MutableIntState,
) {
    val cancelled = runCatching { tokenApi("/purchases/$purchase/cancel", JSONObject(), prefs.getString("secret", "").orEmpty()) }
    if (cancelled.isSuccess) {
        prefs.edit().putString("purchaseStatus", "rejected").apply()
        message.value = "Checkout closed. Check any previous transfer before making a new purchase."
    }
    if (cancelled.exceptionOrNull() != null) message.value = "Unable to close checkout. Check payment or contact support."
    // Bumped whether or not the cancel succeeded, so observers re-read state either way.
    revision.intValue = revision.intValue + 1
}
