/*
 * Suspending wrapper that runs RemoteHistory for the given context.
 */
package com.draterex.app

import android.content.Context

internal suspend fun runRemoteHistory(c: Context) {
    RemoteHistory.run(c)
}
