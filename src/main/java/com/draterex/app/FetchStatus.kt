/*
 * Asks RelayInbox for the "status" call and returns its JSON reply as is.
 */
package com.draterex.app

import android.content.Context
import org.json.JSONObject

suspend fun fetchStatus(context: Context): JSONObject = RelayInbox.call(context, "status")
