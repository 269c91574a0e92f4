/*
 * Asks the server to cancel a purchase using the saved secret. On success it records a rejected
 * purchase status locally. Either way it reports the outcome through the shared message state.
 */
package com.draterex.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TokenCancelCheckout(
    private val purchase: String,
    private val prefs: SharedPreferences,
    private val message: MutableState<String>,
    private val revision: MutableIntState,
) {
    suspend operator fun invoke() {
        // runCatching captures any exception from the request, including network failure, instead
        // of letting it propagate.
        val cancellation = runCatching {
            tokenApi(
                path = "/purchases/$purchase/cancel",
                payload = JSONObject(),
                secret = prefs.getString("secret", "").orEmpty(),
            )
        }
        if (cancellation.isSuccess) {
            prefs.edit().putString("purchaseStatus", "rejected").apply()
            message.value = "Checkout closed. Check any previous transfer before making a new purchase."
        }
        if (cancellation.isFailure) {
            message.value = "Unable to close checkout. Check payment or contact support."
        }
        // Revision is bumped on both outcomes so observers re-read prefs and message.
        revision.intValue = revision.intValue + 1
    }
}
