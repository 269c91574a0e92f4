/*
 * Uploads customer history in batches while signed in. When a batch returns true, the next pass
 * comes after one second. Otherwise it waits 30 seconds, and errors back off with a capped retry
 * delay.
 */
package com.draterex.app

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.remoteAccessUploadLoop(context: Context) {
    var failures = 0
    while (isActive) {
        try {
            var idleDelayMillis: Long = 30_000
            if (AccountSession.signedIn(context)) {
                // Initialization runs on every signed-in pass, even when remote access is disabled
                // or offline.
                CustomerHistorySync.initialize(context)
                if (
                    RemoteAccess.enabled(context) &&
                    !AppDevice.blocked(context) &&
                    RemoteConnectionService.online(context) &&
                    CustomerHistorySync.batch(context)
                ) {
                    idleDelayMillis = 1_000
                }
            }
            // Any pass that finishes without throwing resets the backoff, including passes that
            // did nothing.
            failures = 0
            delay(idleDelayMillis)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failures++
            Log.w("BingwaCustomers", "Upload will retry: ${error.javaClass.simpleName}")
            // The count is incremented before use and capped at 4, so retries wait retryMillis(1)
            // through retryMillis(4).
            delay(RemoteConnectionPolicy.retryMillis(failures.coerceAtMost(4)))
        }
    }
}
