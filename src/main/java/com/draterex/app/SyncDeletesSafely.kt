package com.draterex.app

import android.content.Context

// Failures while syncing deletes are ignored.
internal suspend fun syncDeletesSafely(context: Context) {
    // The Result is discarded, so callers never learn whether syncing succeeded.
    runCatching { RelayInbox.syncDeletes(context) }
}
