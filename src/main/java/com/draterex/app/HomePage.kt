/*
 * Builds the dashboard and the list of orders since launch. HomePage mirrors AppProcessing's
 * running flag in local state and changes it only on a long press. Starting first checks for
 * orders held while stopped, and if there are any asks whether to run them. Today's figures are
 * reloaded from dashboardAccounting each time the sales history revision changes. The balance
 * shown is the one stored for the SIM used for balance checks. SalesPage computes its orders off
 * the composition and scrolls to a new or last-run order whenever that list changes.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.LocalDate

/** The dashboard: the Start/Stop control, the airtime balance, today's figures and the SMS card. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomePage(sales: List<Sale>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Not observed, so it is reread after each setRunning call and each figures reload.
    var running by remember { mutableStateOf(AppProcessing.running(context)) }
    var hint by remember { mutableStateOf<String?>(null) }
    // The held-order count; any value above zero shows the dialog.
    var waiting by remember { mutableStateOf(0) }
    // Rereads the real state instead of trusting on, and hides the dialog. Dismissing the dialog
    // only clears the count, so the app stays stopped.
    fun setRunning(on: Boolean, runWaiting: Boolean) { AppProcessing.setRunning(context, on, runWaiting); running = AppProcessing.running(context); waiting = 0 }
    // Orders held while stopped run only when the user says so.
    if (waiting > 0) AlertDialog(
        onDismissRequest = { waiting = 0 },
        title = { Text("Run $waiting waiting orders?") },
        text = { Text("These payments arrived while the app was stopped.") },
        confirmButton = { TextButton({ setRunning(true, true) }) { Text("Run them") } },
        dismissButton = { TextButton({ setRunning(true, false) }) { Text("Start without them") } },
    )
    // The date is refreshed on every reload below. If the app was opened at 23:59, the first
    // history change after midnight moves the figures to the new day.
    val today = remember { mutableStateOf(LocalDate.now()) }
    // Re-read whenever the history changes, so the figures follow new and finished sales.
    val figures by produceState<DashboardAccounting?>(null, sales.historyRevision) {
        today.value = LocalDate.now()
        running = AppProcessing.running(context)
        // Asks for one day only, so the first entry of each totals list is today's.
        value = runCatching { dashboardAccounting(context, listOf(today.value), today) }.getOrNull()
    }
    // Stopping never asks. Starting asks AppProcessing.waiting first, and only a count above zero
    // opens the dialog; with 3 held orders it reads "Run 3 waiting orders?".
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A long press starts or stops, so a stray tap cannot change what the phone processes.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = if (running) MaterialTheme.colorScheme.errorContainer else BingwaColors.ActionFill,
            modifier = Modifier.fillMaxWidth().combinedClickable(
                onClick = { hint = "Long press to ${if (running) "stop" else "start"}." },
                onLongClick = { hint = null; if (running) setRunning(false, false) else AppProcessing.waiting(context).let { if (it > 0) waiting = it else setRunning(true, false) } }
            )
        ) {
            Box(Modifier.padding(20.dp), contentAlignment = Alignment.Center) {
                Text(if (running) "Stop" else "Start", style = MaterialTheme.typography.headlineMedium, color = if (running) MaterialTheme.colorScheme.onErrorContainer else BingwaColors.ActionText)
            }
        }
        Text(if (running) "App running" else "App stopped", color = BingwaColors.muted)
        hint?.let { Text(it) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Airtime balance", style = MaterialTheme.typography.titleMedium)
                // revision is read so a new stored balance redraws the card.
                val balance = AirtimeBalance.revision.let { storedBalance(context) }
                // Null means no balance stored for this SIM, or no SIM found.
                Text(balance?.let { "Ksh ${money(it)}" } ?: "Not checked yet")
                if (AirtimeBalance.message.isNotBlank()) Text(AirtimeBalance.message, style = MaterialTheme.typography.bodySmall)
                AirtimeBalance.details?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Clears the old message and details before refreshing. The button stays disabled
                // while AirtimeBalance.busy is true.
                OutlinedButton({ AirtimeBalance.clearMessage(); AirtimeBalance.dismissDetails(); AirtimeBalance.refresh(context) }, enabled = !AirtimeBalance.busy) { Text("Refresh balance") }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Today", style = MaterialTheme.typography.titleMedium)
                val totals = figures?.totals
                val counts = figures?.counts
                // The first count is successful orders and the second is failed ones.
                Text("Successful: ${counts?.first ?: 0} · Failed: ${counts?.second ?: 0}")
                // The first totals list is cost and the second is commission; a missing value
                // shows as 0.
                Text("Cost: Ksh ${money(totals?.first?.firstOrNull() ?: 0L)} · Commission: Ksh ${money(totals?.second?.firstOrNull() ?: 0L)}")
            }
        }
        SmsControls()
    }
}

/**
 * Same formatting as offer amounts: 12345 → "123.45", 10000 → "100".
 */
private fun money(minor: Long) = BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString()

// The balance stored for the SIM that balance checks use (AirtimeBalance).
private fun storedBalance(context: Context): Long? {
    // Balances are stored per subscription id, so switching the balance SIM shows that SIM's own
    // figure.
    val sub = TokenTransfer.subscription(context)?.subscriptionId ?: return null
    val prefs = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
    // The contains check tells a stored balance of 0 apart from one never stored.
    return if (prefs.contains("balance_$sub")) prefs.getLong("balance_$sub", 0L) else null
}

/** The orders recorded since this launch, newest first; a tap opens the order's details. */
@Composable
fun SalesPage(sales: List<Sale>, launchedAt: Long, onTransaction: (Sale) -> Unit, modifier: Modifier = Modifier) {
    val locale = LocalConfiguration.current.locales[0]
    // Starts as an empty list, so the empty-state text can show until newOrders returns.
    val orders by produceState(emptyList<Sale>(), sales.historyRevision, launchedAt) { value = newOrders(sales, launchedAt) }
    val list = rememberLazyListState()
    // The newest reference seen by the previous scroll check; it starts empty.
    val previousNewest = remember { mutableStateOf("") }
    // A fixed empty set: cards on this page are never selected.
    val noSelection = remember { mutableStateOf(emptySet<String>()) }
    // Scrolls to a newly arrived order, else to the order the queue last ran.
    LaunchedEffect(orders) {
        // With no recorded run, an empty RecentRun is passed in. A null index means no scroll.
        recentTransactionsIndex(orders, SalesStore.latestRun ?: RecentRun("", 0L), previousNewest)?.let { list.animateScrollToItem(it) }
        // Updated after scrolling, so the next check compares against this list's newest order.
        previousNewest.value = orders.firstOrNull()?.payment?.reference.orEmpty()
    }
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Orders since launch", style = MaterialTheme.typography.headlineSmall)
        if (orders.isEmpty()) Text("No new orders since the app started.")
        LazyColumn(Modifier.fillMaxWidth().weight(1f), list, PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed by reference, so items keep their place as new orders arrive. Compose's
            // LazyColumn throws if two orders share a reference.
            items(orders, key = { it.payment.reference }) { sale ->
                Card({ onTransaction(sale) }, Modifier.fillMaxWidth()) {
                    TransactionCardContent(sale, TransactionCategories.displayStatus(sale.status), "", locale, noSelection)
                }
            }
        }
    }
}
