/*
 * Keeps remote snapshot state in sync in a loop. A pass syncs only if the device is not blocked,
 * remote access is enabled, the service is online and the account is signed in. Each sync holds
 * the shared exchange lock. After each pass, the loop waits for a change signal or 30 seconds,
 * whichever comes first.
 */
package com.draterex.app

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.remoteAccessSnapshotLoop(context: Context) {
    var failures = 0
    while (isActive) {
        if (
            !AppDevice.blocked(context) &&
            RemoteAccess.enabled(context) &&
            RemoteConnectionService.online(context) &&
            AccountSession.signedIn(context)
        ) {
            try {
                RemoteAccess.exchange.withLock { RemoteAccess.sync(context) }
                failures = 0
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the loop ends rather than treating it as a sync
                // failure.
                throw error
            } catch (error: Exception) {
                Log.w("BingwaRemote", "Snapshot sync failed: ${error.javaClass.simpleName}")
                // The backoff uses the count before it is incremented, so the first failure waits
                // retryMillis(0), the second retryMillis(1), and so on, with no cap.
                delay(RemoteConnectionPolicy.retryMillis(failures))
                failures++
            }
        }
        // Wait for a change signal, but re-check at least every 30 seconds.
        withTimeoutOrNull(30_000) { RemoteAccess.changes.receive() }
        delay(750)
    }
}
