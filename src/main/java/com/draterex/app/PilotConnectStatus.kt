/*
 * Suspends while RelayInbox answers a "status" call, returning its JSON reply.
 */
package com.draterex.app

import android.content.Context
import org.json.JSONObject

internal suspend fun pilotConnectStatus(context: Context): JSONObject =
    RelayInbox.call(context, "status")
