/*
 * Root screen of the app: it holds the offer rules, the sales history, the current page, the
 * transaction filter and the opened transaction, and routes each page from a modal drawer. Two
 * observers keep the data current. Each change in the rule store cancels the pending rule sync and
 * launches a new one, and each change in the sales store reloads the whole list once
 * SalesStore.whenReady lets it. Back presses unwind in layers: the drawer first, then open
 * transaction details, then any page other than Home.
 */
package com.draterex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Drawer label and DashboardNavIcon symbol of each page. */
internal val AppPage.label: String get() = when (this) {
    // The when has no else branch, so adding an AppPage entry stops compiling until it gets a
    // label here and a symbol below.
    AppPage.Home -> "Home"; AppPage.Sales -> "Sales"; AppPage.Transactions -> "Transactions"; AppPage.Statistics -> "Statistics"
    AppPage.RemoteAccess -> "Remote access"; AppPage.PilotConnect -> "Pilot Connect"; AppPage.Bundles -> "Offers"
    AppPage.FallbackPlans -> "Fallback plans"; AppPage.Tokens -> "Tokens"; AppPage.QuickDial -> "Quick dial"
    AppPage.ScheduleOrder -> "Schedule order"; AppPage.SiteLink -> "Site Link"; AppPage.AutoReplies -> "Automatic replies"
    AppPage.Connect -> "Hybrid Connect"; AppPage.Community -> "Community"; AppPage.Contacts -> "Contacts"
    AppPage.Settings -> "Settings"; AppPage.Updates -> "App updates"; AppPage.Logout -> "Logout"
}

private val AppPage.symbol: String get() = when (this) {
    // Used only for the drawer icons.
    AppPage.Home -> "⌂"; AppPage.Sales -> "＄"; AppPage.Transactions -> "≡"; AppPage.Statistics -> "▤"; AppPage.RemoteAccess -> "⇆"
    AppPage.PilotConnect -> "⚯"; AppPage.Bundles -> "▦"; AppPage.FallbackPlans -> "↺"; AppPage.Tokens -> "◈"; AppPage.QuickDial -> "☏"
    AppPage.ScheduleOrder -> "◷"; AppPage.SiteLink -> "⛓"; AppPage.AutoReplies -> "✉"; AppPage.Connect -> "⌁"; AppPage.Community -> "☺"
    AppPage.Contacts -> "☷"; AppPage.Settings -> "⚙"; AppPage.Updates -> "⇩"; AppPage.Logout -> "⏻"
}

@Composable
fun BingwaApp(ruleStore: RuleStore, store: SalesStore, launchedAt: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty in each new composition and is filled only through the rule observer below; it
    // is a snapshot list, so the pages that receive it redraw when its contents change.
    val rules = remember { mutableStateListOf<BundleRule>() }
    var sales by remember { mutableStateOf<List<Sale>>(emptyList()) }
    // Page, filter and opened reference survive recreation. The opened sale is kept as its
    // reference string and looked up again in the current list each time.
    var page by rememberSaveable { mutableStateOf(AppPage.Home) }
    // Held here rather than in TransactionsPage, so the chosen filter is still set after leaving
    // that page and coming back.
    var category by rememberSaveable { mutableStateOf(TransactionCategories.filters[0]) }
    var openReference by rememberSaveable { mutableStateOf<String?>(null) }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    DisposableEffect(ruleStore) {
        // A mutable box captured by the observer, so each notification can reach the job launched
        // by the one before it. After a burst of changes, only the newest sync is left
        // uncancelled.
        val reload = Ref.ObjectRef<Job?>()
        // Jobs run in the composition's scope, which is cancelled when BingwaApp leaves
        // composition.
        val unsubscribe = ruleStore.observe { reload.element?.cancel(); reload.element = scope.launch { SyncRules(rules, ruleStore)() } }
        // Gets both the unsubscribe handle and the box holding the last reload job.
        UnsubscribeOnDispose(unsubscribe, reload)
    }
    DisposableEffect(store) {
        // Read inside the whenReady callback, so a callback that runs after disposal leaves sales
        // untouched.
        val disposed = Ref.BooleanRef()
        val stop = store.observe { SalesStore.whenReady(context) { if (!disposed.element) sales = store.load() } }
        StopObservingOnDispose(disposed, stop)
    }
    // Composed before the pages, so a page's own back handling (selection, sub-pages) wins.
    BackHandler(page != AppPage.Home) { page = AppPage.Home }
    // Composed after the page handler, so the later one wins. With details open, the first back
    // press closes them, and only a second press returns to Home.
    BackHandler(openReference != null) { openReference = null }
    // Composed last, so an open drawer closes before any other back action.
    BackHandler(drawer.isOpen) { scope.launch { CloseDrawer(drawer)() } }
    ModalNavigationDrawer(drawerState = drawer, drawerContent = {
        ModalDrawerSheet {
            // Scrolls because there are nineteen entries, which may not fit the drawer's height.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                // Entries appear in enum order. Picking one also clears the opened reference, so a
                // new page never opens on stale details.
                AppPage.entries.forEach { entry ->
                    NavigationDrawerItem(
                        label = { Text(entry.label) },
                        selected = page == entry,
                        icon = { DashboardNavIcon(entry.symbol, page == entry) },
                        onClick = { page = entry; openReference = null; scope.launch { CloseDrawer(drawer)() } },
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }
            }
        }
    }) {
        IdleMotivationHost(eligible = page == AppPage.Home) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ scope.launch { OpenDrawer(drawer)() } }) { Text("☰", style = MaterialTheme.typography.titleLarge) }
                    Text(page.label, style = MaterialTheme.typography.titleMedium)
                }
                // Every page gets this same modifier, which fills the column below the top bar.
                val content = Modifier.fillMaxWidth().weight(1f)
                // If the referenced sale is no longer in the list, open is null and the list page
                // shows again, while openReference keeps its value.
                val open = openReference?.let { reference -> sales.firstOrNull { it.payment.reference == reference } }
                // The six pages not listed (SiteLink, AutoReplies, Connect, Community, Settings,
                // Updates) fall to MenuFeatureScreen.
                when (page) {
                    AppPage.Home -> HomePage(sales, content)
                    // Tapping a card stores its reference; closing the details clears it again.
                    AppPage.Sales -> if (open != null) TransactionDetails(open, content) { openReference = null } else SalesPage(sales, launchedAt, { openReference = it.payment.reference }, content)
                    AppPage.Transactions -> if (open != null) TransactionDetails(open, content) { openReference = null } else TransactionsPage(sales, rules, { openReference = it.payment.reference }, category, { category = it }, content)
                    AppPage.Statistics -> StatisticsScreen(sales, content)
                    AppPage.RemoteAccess -> RemoteAccessScreen(content)
                    AppPage.PilotConnect -> PilotConnectPage(content)
                    AppPage.Bundles -> BundlesPage(rules, ruleStore, content)
                    AppPage.FallbackPlans -> FallbackPlansScreen(rules, content)
                    AppPage.Tokens -> TokensPage(content)
                    // Quick dial and scheduled orders share one dial pad, told apart only by the
                    // scheduled flag; both jump to Transactions when done.
                    AppPage.QuickDial -> DialPadScreen(rules, { page = AppPage.Transactions }, content)
                    AppPage.ScheduleOrder -> DialPadScreen(rules, { page = AppPage.Transactions }, content, scheduled = true)
                    AppPage.Contacts -> ContactsPage(content)
                    AppPage.Logout -> AccountLogout(content)
                    else -> MenuFeatureScreen(page, rules, content)
                }
            }
        }
    }
}
