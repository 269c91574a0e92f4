/*
 * Renders the transaction history screen, where the list is narrowed by category, day and an
 * optional search text, and several transactions can be selected for a bulk retry or delete.
 * Filtering and per-category counts are computed off the main thread by
 * TransactionListSnapshot.build and recomputed whenever the history revision, the rules, a filter,
 * the query or the current date changes. Selection is a set of payment references held in one
 * MutableState, which the page, each SaleCard and runTransactionsAction read and write. A bulk
 * action first records the selected statuses, then waits for the dialog's confirmation before it
 * runs.
 */
package com.draterex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.util.Locale

@Composable
fun TransactionCustomerName(sale: Sale, showAvatar: Boolean = true) {
    // The name's weight uses fill = false, so a long name shrinks and ends in an ellipsis instead
    // of pushing the avatar out of the row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        if (showAvatar) TransactionAvatar(sale)
        // Dial-pad sales show the phone number, and any other sale shows the customer name, with a
        // blank name replaced by "Name unavailable".
        Text(if (sale.source == "Dial pad") sale.payment.phone else sale.payment.customerName.ifBlank { "Name unavailable" }, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f, fill = false))
    }
}

@Composable
fun TransactionAvatar(sale: Sale) {
    // A 44 dp circle whose fill and 2 dp ring both take their colours from the sale's status.
    Box(Modifier.size(44.dp).background(TransactionColors.background(sale.status), CircleShape).border(2.dp, TransactionColors.accent(sale.status), CircleShape), contentAlignment = Alignment.Center) {
        TransactionStatusIcon(sale.status)
    }
}

@Composable
fun TransactionsPage(sales: List<Sale>, rules: List<BundleRule>, onTransaction: (Sale) -> Unit, category: String, onCategory: (String) -> Unit, modifier: Modifier = Modifier) {
    val locale = LocalConfiguration.current.locales[0]
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var dayFilter by rememberSaveable { mutableStateOf("All dates") }
    // Re-reads the date periodically so day filters follow midnight.
    val today by produceState(LocalDate.now()) { while (true) { value = LocalDate.now(); delay(30_000L) } }
    var query by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    // The selection is held as a MutableState object, not only delegated, so SaleCard and
    // runTransactionsAction can change the same set that this page reads through `selected`.
    val selectedState = remember { mutableStateOf(emptySet<String>()) }
    var selected by selectedState
    var menuOpen by remember { mutableStateOf(false) }
    // An empty string means no dialog is shown; "delete" and "retry" are the only values request
    // sets.
    val confirmationState = remember { mutableStateOf("") }
    var confirmation by confirmationState
    // Maps each selected payment reference to the status it had when the action was requested.
    var pending by remember { mutableStateOf(emptyMap<String, String>()) }
    val runningState = remember { mutableStateOf(false) }
    var running by runningState
    // The handler is enabled only while something is selected, so Back clears the selection first
    // and otherwise falls through to the usual navigation.
    BackHandler(selected.isNotEmpty()) { selected = emptySet() }
    val categories = TransactionCategories.filters
    // This copy is the key for both the snapshot build and the remembered classifier, so a rules
    // list with new contents restarts both.
    val bundleRuleSnapshot = rules.toList()
    // Every filter starts with a count of zero, so counts.getValue in the chip labels has a key to
    // read before the first background build finishes.
    val initialSnapshot = TransactionListSnapshot(emptyList(), categories.associateWith { 0 })
    // When any key changes, the running build is cancelled and restarted, and the last finished
    // snapshot stays on screen until the new one replaces it.
    val visibleSnapshot by produceState(initialSnapshot, sales.historyRevision, bundleRuleSnapshot, category, query, dayFilter, today) {
        value = withContext(Dispatchers.Default) {
            TransactionListSnapshot.build(sales, bundleRuleSnapshot, category, query, dayFilter, today)
        }
    }
    val filtered = visibleSnapshot.transactions
    val counts = visibleSnapshot.counts
    val classifyTransaction = remember(bundleRuleSnapshot) {
        TransactionCategories.classifier(bundleRuleSnapshot)
    }
    // Drops selections whose transactions are no longer listed.
    LaunchedEffect(filtered) { selected = selected intersect filtered.map { it.payment.reference }.toSet() }

    // Remembers the statuses of the selected transactions and asks for confirmation of the action.
    fun request(action: String) {
        // The statuses are captured at request time, so the dialog's count and its warning match
        // what was selected when the menu item was tapped.
        pending = filtered.filter { it.payment.reference in selected }.associate { it.payment.reference to it.status }
        confirmation = action
        menuOpen = false
    }

    if (confirmation.isNotBlank()) AlertDialog(
        onDismissRequest = { if (!running) confirmation = "" },
        title = { Text("${if (confirmation == "delete") "Delete" else "Retry"} ${pending.size} transactions?") },
        text = {
            Text(
                if (confirmation == "delete") "Are you sure? Selected transactions will be removed from your history."
                else if (pending.values.any { it == "Fulfilled" || it == "Awaiting verification" }) "Selection includes successful or unverified transactions. Retrying may purchase those offers again and charge you again."
                else "Queue selected transactions to run again?"
            )
        },
        confirmButton = { TextButton(onClick = { running = true; val action = confirmation; val snapshot = pending; scope.launch(Dispatchers.Main) { runTransactionsAction(context, action, snapshot, runningState, confirmationState, selectedState) } }, enabled = !running) { Text(if (running) "Working…" else "Confirm") } },
        dismissButton = { TextButton(onClick = { confirmation = "" }, enabled = !running) { Text("Cancel") } },
    )
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The selection count takes precedence, then "All" and "Unavailable" have their own
            // titles, and any other category is named directly.
            Text(if (selected.isNotEmpty()) "${selected.size} selected" else if (category == "All") "All transactions" else if (category == "Unavailable") "Unavailable offers" else "$category transactions", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            // Closing the search also clears the query, so hidden search text can't keep filtering
            // the list.
            IconButton({ searchOpen = !searchOpen; if (!searchOpen) query = "" }) { TransactionsPageIcons.search() }
            if (selected.isNotEmpty()) Box {
                IconButton({ menuOpen = true }, enabled = !running) { TransactionsPageIcons.more() }
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    val allSelected = selected.size == filtered.size
                    DropdownMenuItem({ Text(if (allSelected) "Deselect all" else "Select all") }, { selected = if (allSelected) emptySet() else filtered.map { it.payment.reference }.toSet(); menuOpen = false })
                    DropdownMenuItem({ Text("Retry") }, { request("retry") })
                    DropdownMenuItem({ Text("Delete") }, { request("delete") })
                }
            }
        }
        if (searchOpen) OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            categories.forEach { item ->
                val status = if (item == "Successful") "Fulfilled" else item
                val colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = if (item == "All") MaterialTheme.colorScheme.secondaryContainer else TransactionColors.background(status),
                    selectedLabelColor = if (item == "All") MaterialTheme.colorScheme.onSecondaryContainer else TransactionColors.accent(status),
                )
                // Switching category clears the selection, like the day chips below, so no
                // selected row ends up hidden.
                FilterChip(category == item, { selected = emptySet(); onCategory(item) }, label = { Text(TransactionCategories.filterLabel(item) + " (" + counts.getValue(item) + ")") }, colors = colors)
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { TransactionTime.filters.forEach { item -> FilterChip(dayFilter == item, { selected = emptySet(); dayFilter = item }, label = { Text(item) }) } }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With category "All" this reads "No recorded transactions."; any other category is
            // shown in lower case.
            if (filtered.isEmpty()) item { Text("No ${if (category == "All") "recorded" else category.lowercase()} transactions.") }
            // Rows are keyed by payment reference, so references must be unique within the list,
            // because LazyColumn rejects duplicate keys.
            items(filtered, key = { it.payment.reference }) { sale -> SaleCard(sale, locale, classifyTransaction, onTransaction, selectedState) }
        }
    }
}

/** A transaction's card: a tap opens it (or toggles it while selecting), a long press selects it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SaleCard(sale: Sale, locale: Locale, classify: (Sale) -> String, onTransaction: (Sale) -> Unit, selected: MutableState<Set<String>>) {
    // Both gestures receive the shared selection state, so a card can change the page's selection
    // without a callback through the page.
    Card(Modifier.fillMaxWidth().combinedClickable(onClick = ToggleTransactionAction(onTransaction, sale, selected), onLongClick = SelectReferenceAction(sale, selected))) {
        TransactionCardContent(sale, TransactionCategories.displayStatus(sale.status), classify(sale), locale, selected)
    }
}

/**
 * Groups the two toolbar icons with their accessibility descriptions.
 */
object TransactionsPageIcons {
    @Composable fun search() = Icon(Icons.Filled.Search, contentDescription = "Search")
    @Composable fun more() = Icon(Icons.Filled.MoreVert, contentDescription = "More")
}
