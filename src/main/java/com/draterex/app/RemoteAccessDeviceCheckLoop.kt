/*
 * Runs a device check once a minute while the account is signed in, stopping only when the scope
 * is cancelled.
 */
package com.draterex.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.remoteAccessDeviceCheckLoop(context: Context) {
    while (isActive) {
        if (AccountSession.signedIn(context)) {
            // Check errors are discarded, so a failed check just waits for the next minute.
            runCatching { AppDevice.check(context) }
        }
        delay(60_000)
    }
}
