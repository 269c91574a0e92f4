/*
 * Runs a remote command's payload only while the device is unblocked, remote access is on and the
 * stored account token still equals the given session.
 */
package com.draterex.app

import android.content.Context
import android.util.Log
import org.json.JSONObject

internal suspend fun applyCommands(
    c: Context,
    session: String,
    id: String?,
    command: JSONObject
): RemoteAccess.RemoteOutcome {
    // never execute if no longer signed in to this exact account session
    if (AppDevice.blocked(c) || !RemoteAccess.enabled(c) || AccountSession.token(c) != session)
        return RemoteAccess.RemoteOutcome(false, "Remote access disabled")
    // A null id or a missing payload object throws and becomes a generic failure, and only the
    // exception's class name is logged.
    return try { RemoteAccess.execute(c, id!!, command.getJSONObject("payload")) } catch (e: Throwable) {
        Log.w("BingwaRemote", "Control failed: ${e.javaClass.simpleName}")
        RemoteAccess.RemoteOutcome(false, "Could not apply command; review on phone")
    }
}
