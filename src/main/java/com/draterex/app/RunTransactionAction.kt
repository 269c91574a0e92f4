/*
 * Runs a bulk edit of the snapshot's transactions on the IO dispatcher, then clears the working
 * flag, pending action and selection, calls the resume and drain hooks, and reports the result in
 * a toast.
 */
package com.draterex.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runTransactionAction(
    context: Context,
    action: String,
    snapshot: Map<String, String>,
    working: MutableState<Boolean>,
    pendingAction: MutableState<String>,
    selected: MutableState<Set<String>>
) {
    // A failed edit counts as zero changed transactions
    val done = withContext(Dispatchers.IO) { runCatching { SalesStore(context).editTransactions(snapshot, action) }.getOrDefault(0) }
    working.value = false
    pendingAction.value = ""
    selected.value = emptySet()
    RescheduleScheduler.resume(context)
    ExpressUssd.resume(context)
    AutomaticUssd.drain()
    // Any shortfall against snapshot.size, such as 3 done of 5, adds the skipped-orders note; only
    // "delete" reads as deleted, and every other action reads as queued.
    Toast.makeText(
        context,
        "$done transactions ${if (action == "delete") "deleted" else "queued"}." + if (done < snapshot.size) " Running, changed, or unavailable orders were skipped." else "",
        Toast.LENGTH_LONG
    ).show()
}
