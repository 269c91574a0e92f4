/*
 * Runs a bulk transaction edit on the IO dispatcher, then clears the caller's working, pending and
 * selection state, resumes the scheduling and USSD helpers, and toasts the count.
 */
package com.draterex.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runTransactionsAction(context: Context, action: String, snapshot: Map<String, String>, working: MutableState<Boolean>, pendingAction: MutableState<String>, selected: MutableState<Set<String>>) {
    // An exception from the edit counts as zero done, so the state reset below still runs.
    val done = withContext(Dispatchers.IO) { runCatching { SalesStore(context).editTransactions(snapshot, action) }.getOrDefault(0) }
    working.value = false; pendingAction.value = ""; selected.value = emptySet(); RescheduleScheduler.resume(context); ExpressUssd.resume(context); AutomaticUssd.drain()
    // A count below the snapshot size appends the note about skipped orders.
    Toast.makeText(context, "$done transactions ${if (action == "delete") "deleted" else "queued"}." + if (done < snapshot.size) " Running, changed, or unavailable orders were skipped." else "", Toast.LENGTH_LONG).show()
}
