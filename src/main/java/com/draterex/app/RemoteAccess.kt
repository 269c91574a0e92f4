/*
 * Mirrors the phone's recent sales, daily totals and offers to a remote portal, and carries out
 * the commands the portal sends back. One background coroutine loop is started by start and woken
 * through the conflated changes channel. Each pass runs sync under the exchange mutex: it uploads
 * either a full snapshot or a delta against the last acknowledged parts, applies any new commands,
 * then uploads again so their outcomes are acknowledged. Command results are kept per account in
 * shared preferences, written before and after each command runs, so a command id already recorded
 * is skipped. A Compose screen switches the feature and offers a battery-optimisation exemption.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object RemoteAccess {

    /**
     * Outcome of one portal command. The message is stored as the command's "result" text
     * alongside the ok flag.
     */
    internal data class RemoteOutcome(val ok: Boolean, val message: String)

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so start can launch a new
     * loop later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running sync loop. start checks whether it is still active before launching another.
     */
    private var job: Job? = null
    /**
     * Delta-sync state tied to one session token. upload clears it whenever the token differs, so
     * a new login always begins with a full snapshot.
     */
    private var acknowledgedSession = ""
    private var snapshotVersion = ""
    /**
     * Volatile because canCompress may read it outside the exchange lock.
     */
    @Volatile private var compressedSession = ""
    /**
     * Snapshot parts the server last confirmed. They are the base that later deltas are computed
     * against.
     */
    private var acknowledged: RemoteParts? = null
    /**
     * Transactions and days JSON, rebuilt only when the sales revision or the account changes.
     */
    private var cached: JSONObject? = null
    private var cachedRevision = -1L
    private var cachedAccount = ""
    /**
     * Account whose stored results were already recovered in this process. The first upload per
     * account marks every stored result finished, so a command cut off by a crash is acknowledged
     * with its "Interrupted" text.
     */
    private var recoveredAccount: String? = null
    internal val exchange = Mutex()
    /**
     * Conflated, so a burst of changed() calls leaves a single pending wake-up for the loop.
     */
    internal val changes = Channel<Unit>(Channel.CONFLATED)
    internal val networkChanges = Channel<Unit>(Channel.CONFLATED)

    fun changed() { changes.trySend(Unit) }

    /**
     * Besides signalling networkChanges, this also wakes the sync loop.
     */
    fun networkChanged() {
        networkChanges.trySend(Unit)
        changed()
    }

    /**
     * True only after the server accepted delta sync for exactly this token. A blank token never
     * compresses.
     */
    fun canCompress(session: String) =
        session.isNotBlank() && compressedSession == session

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("remote_access", Context.MODE_PRIVATE)
    /**
     * The stored account must equal the current email, so logging into another account leaves
     * remote access off until it is re-enabled.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", false) && prefs(c).getString("account", "") == AccountSession.email(c)
    fun setEnabled(c: Context, enabled: Boolean) {
        prefs(c).edit().putBoolean("enabled", enabled).putString("account", AccountSession.email(c)).apply()
        // The flag is sent with each upload and cleared by sync after a response that does not
        // report the phone removed.
        if (enabled) prefs(c).edit().putBoolean("reconnectRemovedPhone", true).apply()
        start(c)
    }

    /**
     * Synchronized so two concurrent callers cannot each launch a loop. If a loop is already
     * active, it is only woken.
     */
    @Synchronized
    fun start(context: Context) {
        RemoteConnectionService.ensure(context.applicationContext)
        if (job?.isActive == true) {
            changed()
            return
        }
        val app = context.applicationContext
        job = scope.launch {
            // enabled is checked only after a wake-up. Disabling still ends the loop because
            // setEnabled calls start, which calls changed.
            while (enabled(app)) {
                // runCatching swallows sync failures so one failed exchange does not end the loop.
                runCatching { exchange.withLock { sync(app) } }
                changes.receive()
            }
        }
    }

    /**
     * Builds the JSON uploaded as the full snapshot. The expensive sales part comes from the
     * cache; offers, balance and status are read fresh on every call.
     */
    private fun snapshot(c: Context): JSONObject {
        val revision = c.getSharedPreferences("sales", Context.MODE_PRIVATE).getLong("revision", 0)
        val account = AccountSession.email(c)
        if (cached == null || revision != cachedRevision || account != cachedAccount) {
            val rows = SalesStore(c).load()
            val summary = SalesStore(c).accounting(true)
            val days = JSONArray()
            // Keeps the 30 latest days after sorting keys in ascending order.
            summary.days.entries.sortedBy { it.key }.takeLast(30).forEach { (day, sales) ->
                val offerSales = JSONObject()
                sales.offers.forEach { (offer, value) -> offerSales.put(offer, JSONObject().put("count", value.count).put("cost", value.cost)) }
                days.put(JSONObject().put("date", day.toString()).put("received", sales.received).put("cost", sales.cost).put("commission", sales.commission).put("successful", sales.successful).put("failed", sales.failed).put("offerSales", offerSales))
            }
            val transactions = JSONArray()
            // Takes the first 100 rows in the order load returns them.
            rows.take(100).forEach { sale ->
                transactions.put(
                    JSONObject().put("reference", sale.payment.reference).put("name", sale.payment.customerName)
                    .put("phone", sale.payment.phone).put("offer", sale.offerName).put("amount", sale.orderAmountMinor)
                    .put("topupParent", sale.topupParent).put("cost", sale.costMinor).put("commission", sale.commissionMinor)
                    .put("status", sale.status).put("response", sale.carrierResponse.take(1500))
                    .put("paymentMessage", sale.paymentMessage.take(2000)).put("recordedAt", sale.recordedAt).put("fulfilledAt", sale.fulfilledAt)
                        .put("ussd", sale.ussd ?: "").put("retryCount", sale.retryCount)
                        .put("dueAt", sale.rescheduleDueAt)
                )
            }
            cached = JSONObject().put("transactions", transactions).put("days", days)
            cachedRevision = revision
            cachedAccount = account
        }
        // Works on a copy made by reparsing, so the puts and trimming below never alter the cache.
        val snapshot = JSONObject(cached.toString())
        val offers = JSONArray()
        // The offer config drops "adaptive", but the "version" is computed from the full rule.
        RuleStore(c).load().forEach {
            offers.put(JSONObject().put("id", it.id).put("name", it.name)
                .put("amount", it.amountMinor).put("cost", it.costMinor).put("enabled", it.enabled)
                .put("ussd", it.ussdTemplate)
                .put("version", RemoteOfferCodec.version(it))
                .put("config", RemoteOfferCodec.encode(it).also { config ->
                    // Adaptive settings are left out of the portal copy.
                    config.remove("adaptive")
                }))
        }
        val dashboard = c.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
        val subscription = TokenTransfer.subscription(c)
        // With no subscription, the key becomes "balance_null".
        val balanceKey = "balance_${subscription?.subscriptionId}"
        snapshot.put("tokenPurchase", RemoteTokenPurchase.snapshot(c))
            .put("stoppedOrders", SalesStore(c).accounting(true).stopped)
            .put("capabilities", JSONArray(listOf("priorityDial", "offerEdit", "airtimeRefresh", "delete", "fastCommands", "tokenPurchase", "transactionHistory")))
            .put("balanceMessage", RemoteBalanceRequest.message(c).ifBlank { AirtimeBalance.message })
            .put("balanceBusy", AirtimeBalance.busy || RemoteBalanceRequest.pending(c))
            .put("offers", offers)
            .put("running", AppProcessing.running(c))
            .put("firstName", AccountSession.firstName(c))
            .put("tokens", tokenAccessLabel(c))
            .put("balance", if (dashboard.contains(balanceKey)) dashboard.getLong(balanceKey, 0) else JSONObject.NULL)
        // Drops up to 10 trailing transactions per pass and reserialises the whole snapshot each
        // time. For example, 95 rows weighing 171,000 lose 10, then the size is measured again,
        // until the weight is at most 170,000 or no rows remain.
        val items = snapshot.getJSONArray("transactions")
        // Non-ASCII characters are weighed as six characters each.
        while (items.length() > 0 && snapshot.toString().sumOf { if (it > '\u007f') 6 else 1 } > 170_000) repeat(minOf(10, items.length())) { items.remove(items.length() - 1) }
        return snapshot
    }

    private suspend fun upload(c: Context, session: String): JSONObject {
        val account = AccountSession.email(c)
        // Results for the current account, as written by applyCommands.
        val results = JSONArray(prefs(c).getString("results_$account", "[]"))
        if (recoveredAccount != account) {
            repeat(results.length()) { results.getJSONObject(it).put("finished", true) }
            check(prefs(c).edit().putString("results_$account", results.toString()).commit())
            recoveredAccount = account
        }
        val acks = JSONArray()
        // Only the last 20 stored results are considered. A row without a "finished" key counts as
        // finished.
        for (i in maxOf(0, results.length() - 20) until results.length()) {
            val row = results.getJSONObject(i)
            if (row.optBoolean("finished", true)) acks.put(row)
        }
        if (acknowledgedSession != session) {
            acknowledged = null
            snapshotVersion = ""
            compressedSession = ""
        }
        val currentSnapshot = snapshot(c)
        val current = RemoteSnapshotDelta.parts(currentSnapshot)
        // A delta is sent only when an acknowledged base exists, the server gave a version, and
        // the delta serialises shorter than the full snapshot. Otherwise the full snapshot is
        // sent.
        val deltaParts = acknowledged?.let { RemoteDeltaPolicy.diff(it, current) }
        val deltaPayload = deltaParts?.let(RemoteSnapshotDelta::encode)
        val useDelta = deltaPayload != null && snapshotVersion.isNotBlank() &&
            deltaPayload.toString().length < currentSnapshot.toString().length
        // Both sends carry the same acks and the reconnect flag. Compression depends on the server
        // having accepted this token earlier.
        suspend fun sendUpload(sendDelta: Boolean, expectedToken: String): JSONObject = tokenApi(
            "/account/remote/sync", JSONObject().put("deviceId", AppDevice.id(c))
                .put("name", "${Build.MANUFACTURER} ${Build.MODEL}").put("results", acks)
                .put("reconnectRemovedPhone", prefs(c).getBoolean("reconnectRemovedPhone", false))
                .also { body ->
                    if (sendDelta) body.put("baseVersion", snapshotVersion).put("delta", deltaPayload)
                    else body.put("snapshot", currentSnapshot)
                },
            token = expectedToken, compress = canCompress(expectedToken)
        )
        var response = sendUpload(useDelta, session)
        // The server rejected the base, so the state is cleared and the full snapshot is sent
        // once. A second resyncRequired is handled by the reset branch below.
        if (response.optBoolean("resyncRequired")) {
            acknowledged = null
            snapshotVersion = ""
            response = sendUpload(false, session)
        }
        // The new base is adopted only if the token is unchanged, the server answered deltaSync 1
        // with a 64-character lowercase hex version, and neither resync nor removal is flagged.
        return if (AccountSession.token(c) == session && response.optInt("deltaSync") == 1 &&
            Regex("[a-f0-9]{64}").matches(response.optString("snapshotVersion")) &&
            !response.optBoolean("resyncRequired") && !response.optBoolean("removed")
        ) {
            acknowledged = current
            acknowledgedSession = session
            snapshotVersion = response.getString("snapshotVersion")
            compressedSession = session
            response
        } else {
            // Any other reply clears the delta state, so the next upload sends a full,
            // uncompressed snapshot.
            acknowledged = null
            snapshotVersion = ""
            compressedSession = ""
            response
        }
    }

    internal suspend fun sync(c: Context) {
        // The token is read once, so both uploads and every command in this pass are bound to the
        // same session.
        val sentSession = AccountSession.token(c)
        val response = upload(c, sentSession)
        if (response.optBoolean("removed")) {
            // setEnabled also wakes the loop, which then sees enabled false and stops.
            setEnabled(c, false)
            return
        }
        prefs(c).edit().putBoolean("reconnectRemovedPhone", false).apply()
        prefs(c).edit().putLong("lastSyncAt", System.currentTimeMillis()).apply()
        // The second upload happens only when a command ran; it carries the new results as acks.
        // changed() then schedules another pass.
        if (!applyCommands(c, response, sentSession)) return
        upload(c, sentSession)
        changed()
    }

    /**
     * Returns true only if at least one new, unexpired command ran. It returns false when
     * disabled, when the phone is blocked, when the session changed, or when the response has no
     * commands array.
     */
    private suspend fun applyCommands(c: Context, response: JSONObject, sentSession: String): Boolean {
        if (!enabled(c) || AppDevice.blocked(c)) return false
        if (AccountSession.token(c) != sentSession) return false
        val p = prefs(c)
        val account = AccountSession.email(c)
        val results = JSONArray(p.getString("results_$account", "[]"))
        val commands = response.optJSONArray("commands") ?: return false
        var executed = false
        repeat(commands.length()) { i ->
            val command = commands.getJSONObject(i)
            val id = command.getString("id")
            var known = false
            // Compares the id against every stored result, not only the 20 acknowledged ones.
            repeat(results.length()) { known = known || results.getJSONObject(it).optString("id") == id }
            // A command without "expires" reads as 0 and is skipped as expired.
            if (!known && command.optLong("expires") >= System.currentTimeMillis()) {
                val pending = JSONObject()
                    .put("id", id)
                    .put("result", "Interrupted after receipt; review on phone")
                    .put("ok", false)
                    .put("finished", false)
                // If the process dies during execution, this row stays unfinished and is later
                // marked finished by the recovery step in upload.
                results.put(pending)
                // Record receipt before any phone-side side effect, but acknowledge only its outcome.
                check(p.edit().putString("results_$account", results.toString()).commit())
                // Commands run on the main thread. execute switches to IO for store work.
                val outcome = withContext(Dispatchers.Main) { applyCommandOutcome(c, sentSession, id, command) }
                // pending is the same object already held in results, so this update is part of
                // what is written below.
                pending.put("result", outcome.message).put("ok", outcome.ok).put("finished", true)
                // Only the newest 100 results are kept, which bounds preference size. Older ids
                // are then no longer recognised as known.
                val retained = JSONArray()
                for (retainedIndex in maxOf(0, results.length() - 100) until results.length()) {
                    retained.put(results.getJSONObject(retainedIndex))
                }
                check(p.edit().putString("results_$account", retained.toString()).commit())
                executed = true
            }
        }
        return executed
    }

    /**
     * The token is checked again just before running. Any exception from execute, including a
     * missing payload, becomes a generic failure message.
     */
    private suspend fun applyCommandOutcome(c: Context, sentSession: String, id: String, command: JSONObject): RemoteOutcome = if (AccountSession.token(c) == sentSession) {
        try {
            execute(c, id, command.getJSONObject("payload"))
        } catch (error: Exception) {
            RemoteOutcome(false, "Could not read; refresh portal")
        }
    } else {
        RemoteOutcome(false, "Session changed before command was read")
    }

    internal suspend fun execute(c: Context, id: String, payload: JSONObject): RemoteOutcome {
        fun fail(message: String) = RemoteOutcome(false, message)
        fun done(message: String) = RemoteOutcome(true, message)

        val action = payload.getString("action")
        // start returns an error text, or null when the purchase is accepted.
        if (action == "tokenPurchase") return RemoteTokenPurchase.start(c, id, payload.optString("planId"), payload.optInt("expectedAmountKsh"), payload.optBoolean("confirmed"))?.let { fail(it) } ?: done("Token purchase accepted by the phone. Watch the Tokens page for verification.")
        if (action == "start" || action == "stop") {
            val start = action == "start"
            if (start && c.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return fail("Allow SMS permission on this phone before starting")
            }
            AppProcessing.setRunning(c, start, payload.optBoolean("runWaiting", false))
            // Success is judged by reading the running state back, not by trusting setRunning.
            return if (AppProcessing.running(c) == start) done(if (start) "App started" else "App stopped")
                else fail("Phone could not change app state; check it on the phone")
        }
        if (action == "airtimeRefresh") {
            if (AppProcessing.stopped(c)) return fail("App stopped; start it before refreshing airtime")
            RemoteBalanceRequest.request(c)
            return done("Airtime refresh requested on this phone")
        }
        if (action == "offerToggle" || action == "offerEdit") return withContext(Dispatchers.IO) { executeOffer(c, payload, action) }
        if (action == "dial") {
            if (AppProcessing.stopped(c)) return fail("App stopped; start it before running an offer")
            // Fails when no enabled offer has this id, or when more than one does.
            val rule = RuleStore(c).load().filter { it.id == payload.optString("offerId") && it.enabled }.singleOrNull() ?: return fail("Offer unavailable")
            // The order reference is derived from the command id. A null result means the number
            // or offer was rejected.
            val sale = ManualOrder.create(rule, payload.optString("phone"), "REMOTE-$id")?.copy(remotePriority = true)
                ?: return fail("Invalid customer number or offer")
            if (CustomerPreferences.blocked(c).contains(sale.payment.phone)) return fail("Customer blocked")
            val result = withContext(Dispatchers.IO) { SalesStore(c).record(sale) }
            // The order is queued only when the store's reply starts with the success prefix.
            if (!result.startsWith("Payment recorded.")) return fail(result)
            AutomaticUssd.enqueue(c, sale)
            return done("Priority order queued")
        }

        val transactionStore = SalesStore(c)
        val sale = withContext(Dispatchers.IO) {
            transactionStore.load().firstOrNull { it.payment.reference == payload.optString("reference") }
        } ?: return fail("Transaction unavailable")
        // The portal's expected status must match the current one, so it cannot act on a
        // transaction that changed since it was shown. Deletion skips this check but needs
        // explicit confirmation.
        if (action != "delete" && sale.status != payload.optString("expectedStatus")) return fail("Transaction changed; refresh portal")
        if (action == "delete" && !payload.optBoolean("confirmed")) return fail("Confirm deletion first")
        // Retrying a fulfilled or awaiting-verification sale could buy twice, so it needs
        // confirmSuccessful.
        if (action == "retry" && (sale.status == "Fulfilled" || sale.status == "Awaiting verification") &&
            !payload.optBoolean("confirmSuccessful")
        ) return fail("Confirm possible double purchase first")
        // Unknown actions are rejected only after the transaction lookup. A missing reference
        // therefore reports "Transaction unavailable" first.
        if (action !in setOf("retry", "schedule", "delete")) return fail("Unsupported control")
        val saved = withContext(Dispatchers.IO) {
            transactionStore.editTransaction(sale.payment.reference, sale.status, action, payload.optLong("dueAt"))
        }
        // After a successful edit, the rescheduling and USSD processors are resumed so the change
        // is picked up.
        if (saved) {
            RescheduleScheduler.resume(c)
            ExpressUssd.resume(c)
            AutomaticUssd.drain()
        }
        return if (saved) done("Transaction ${if (action == "retry") "queued for retry" else if (action == "delete") "deleted" else "rescheduled"}")
        else fail("Could not update; transaction may be running or its offer unavailable")
    }

}

/**
 * Shows the remote-access switch and its notes. The switch state is read from preferences once and
 * written through setEnabled on each toggle.
 */
@Composable
fun RemoteAccessScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(RemoteAccess.enabled(context)) }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Remote access", style = MaterialTheme.typography.headlineMedium)
        // Shows only the last 8 characters of the device id.
        Text("Phone ID: ${AppDevice.id(context).takeLast(8)}")
        Row(verticalAlignment = Alignment.Top) {
            Text("Enable web portal", Modifier.weight(1f))
            Switch(enabled, {
                enabled = it
                RemoteAccess.setEnabled(context, it)
            })
        }
        Text("Access your phone at remote-portal.example/portal using your app email and PIN. Internet is required for remote controls.")
        Text("When enabled, recent transaction details, daily totals and offers sync to your account. Your phone keeps its full transaction history.")
        Text("Remote access stays connected in the background and reconnects when internet returns.")
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The exemption button appears only while enabled and not yet exempt. runCatching covers
        // devices with no activity for this intent.
        if (enabled && !power.isIgnoringBatteryOptimizations(context.packageName)) {
            OutlinedButton({
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
                }
            }) {
                Text("Disable battery limits")
                Text("Improve background reliability", style = MaterialTheme.typography.bodySmall)
            }
        }
        HorizontalDivider()
    }
}
