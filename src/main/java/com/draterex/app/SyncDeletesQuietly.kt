/*
 * Runs RelayInbox.syncDeletes and ignores any exception it throws.
 */
package com.draterex.app

import android.content.Context

suspend fun syncDeletesQuietly(context: Context) {
    runCatching { RelayInbox.syncDeletes(context) }
}
