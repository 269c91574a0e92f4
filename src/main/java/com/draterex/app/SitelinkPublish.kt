/*
 * Shows a shop setup screen where a signed-in user names a shop, enters a payout number, sorts
 * saved bundle rules into categories and publishes them to the server. SitelinkScreen holds every
 * piece of state in remembered MutableStates and passes them into the suspend helpers, which write
 * server results back into them. Publishing and the on/off switch send the last known server
 * revision as expectedRevision. restoreSettings applies the settings the server returns. Each
 * helper compares the signed-in email with the account captured before the request and clears the
 * saving flag in finally, so the buttons are enabled again.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The caller sets saving to true before launching this, and the finally block resets it on every
 * path.
 */
internal suspend fun publishSitelink(candidate: String, draft: SitelinkDraft, catalog: JSONArray, sessionToken: String?, context: Context, account: String, serverRevision: MutableState<Long?>, feedback: MutableState<String?>, paymentsActive: MutableState<Boolean>, payout: MutableState<String?>, serverOffers: MutableState<Map<String, JSONObject>>, selected: MutableState<Map<String, String>>, routes: MutableState<Map<String, SitelinkRoute>>, shopEnabled: MutableState<Boolean>, store: SitelinkDraftStore, name: MutableState<String>, reservedUrl: MutableState<String?>, checkedName: MutableState<String?>, published: MutableState<Boolean>, nameStatus: MutableState<String?>, nameAvailable: MutableState<Boolean>, saving: MutableState<Boolean>) {
    try {
        val body = JSONObject().put("name", candidate).put("payout", draft.payout).put("offers", catalog)
        val revision = serverRevision.value
        // Before any settings have come back, the revision is null and the first publish carries
        // no expectedRevision.
        if (revision != null) body.put("expectedRevision", revision)
        val result = tokenApi("/sitelink/shops/publish", body, sessionToken, deviceId = AppDevice.id(context))
        // Ignore the response if another account signed in while the request was running.
        if (AccountSession.email(context) != account) { feedback.value = "Sign in again before saving."; return }
        val returnedUrl = result.getString("url")
        // Name, url and live come from the server's reply rather than the request, while payout,
        // offers and routes stay as drafted.
        val verifiedDraft = draft.copy(name = result.getString("name"), url = returnedUrl, live = result.optBoolean("live"))
        paymentsActive.value = result.optBoolean("checkoutReady")
        // Server settings may replace the revision, on/off state, payout, selected offers and
        // routes that the user just edited.
        result.optJSONObject("settings")?.also { restoreSettings(payout, serverOffers, selected, routes, serverRevision, shopEnabled, it) }
        val saved = withContext(Dispatchers.IO) { store.save(verifiedDraft) }
        // The connection service is started only when the draft was written to the phone.
        if (saved) SitelinkConnectionService.ensure(context)
        // The name fields are updated only if the text field still holds the submitted name. If
        // the user changed "shopa" to "shopb" during the request, those fields stay as they are,
        // but the feedback still reports the update.
        if (name.value == candidate) {
            reservedUrl.value = verifiedDraft.url
            checkedName.value = name.value
            payout.value = verifiedDraft.payout
            published.value = verifiedDraft.live
            nameStatus.value = "This shop name belongs to you"
        }
        feedback.value = if (saved) "Shop updated." else "Shop updated. Save again to keep details on this phone."
    } catch(cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
        // A TokenApiError shows the server's message unchanged, and any other exception shows a
        // fixed connection message.
        feedback.value = if (error is TokenApiError) error.message else "Could not reserve the name. Check your connection and try again."
        // After a 409 the revision is kept, so the next publish still carries expectedRevision and
        // the server refuses it again until the settings are reloaded.
        if ((error as? TokenApiError)?.statusCode == 409 && name.value == candidate) { nameAvailable.value = false; nameStatus.value = feedback.value.orEmpty() }
    } finally { saving.value = false }
}

/**
 * Turns the shop on or off on the server, checked against the revision the switch was composed
 * with.
 */
internal suspend fun setSitelinkEnabled(enabled: Boolean, revision: Long, context: Context, account: String, serverRevision: MutableState<Long?>, shopEnabled: MutableState<Boolean>, feedback: MutableState<String?>, checkRevision: MutableState<Int>, saving: MutableState<Boolean>) {
    try {
        val body = JSONObject().put("enabled", enabled).put("expectedRevision", revision)
        val result = tokenApi("/sitelink/shops/state", body, AccountSession.token(context), deviceId = AppDevice.id(context))
        // A reply that arrives after the account changed is dropped without any feedback.
        if (AccountSession.email(context) == account) {
            val settings = result.getJSONObject("settings")
            serverRevision.value = settings.getLong("revision")
            shopEnabled.value = settings.getBoolean("enabled")
            // The message follows the enabled value the server returned, not the value that was
            // requested.
            feedback.value = if (shopEnabled.value) "Sitelink is on." else "Sitelink is off. Paid orders continue."
        }
    } catch(cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
        feedback.value = if (error is TokenApiError) error.message else "Could not confirm shop state. Reloading saved settings."
        // Clearing the revision hides the switch row. Bumping checkRevision changes the key of the
        // remembered draft, so the draft is reloaded from the store and every draft-keyed field
        // resets to its saved value.
        serverRevision.value = null; checkRevision.value = checkRevision.value + 1
    } finally { saving.value = false }
}

// Reads the shop settings the server returns: its revision, on/off state, payout and offers (each
// with its category and the phone that delivers it).
private fun restoreSettings(payout: MutableState<String?>, serverOffers: MutableState<Map<String, JSONObject>>, selected: MutableState<Map<String, String>>, routes: MutableState<Map<String, SitelinkRoute>>, serverRevision: MutableState<Long?>, shopEnabled: MutableState<Boolean>, settings: JSONObject) {
    // optLong gives 0 for a missing key, so the has check is needed to turn a missing revision
    // into null instead of revision 0.
    serverRevision.value = settings.optLong("revision").takeIf { settings.has("revision") }
    // A missing enabled flag reads as false.
    shopEnabled.value = settings.optBoolean("enabled")
    // A missing or blank payout keeps the payout currently typed.
    settings.optString("payout").takeIf { it.isNotBlank() }?.let { payout.value = it }
    // With no offers array, the offers, selection and routes are left as they are. An empty array
    // clears all three.
    val offers = settings.optJSONArray("offers") ?: return
    val items = (0 until offers.length()).map { offers.getJSONObject(it) }
    serverOffers.value = items.associateBy { it.getString("id") }
    // An offer without a category falls back to the first policy category. If two offers share an
    // id, the later one wins in both maps.
    selected.value = items.associate { it.getString("id") to it.optString("category", SitelinkPolicy.categories.first()) }
    // Offers without a route object get no route entry.
    routes.value = items.mapNotNull { item -> item.optJSONObject("route")?.let { item.getString("id") to SitelinkRoute(it.getString("deviceId"), it.getString("offerId"), it.getString("version")) } }.toMap()
}

/**
 * Loads the account's phones in the background, and only one load runs at a time.
 */
internal fun refreshPhones(signedIn: Boolean, scope: CoroutineScope, refreshingPhones: MutableState<Boolean>, context: Context, account: String, phones: MutableState<List<SitelinkPhone>>, phoneError: MutableState<String?>) {
    if (!signedIn || refreshingPhones.value) return
    // The flag is set before the launch, so a second call made before the coroutine starts returns
    // at the guard.
    refreshingPhones.value = true
    scope.launch {
        try {
            val loaded = loadSitelinkPhones(context)
            // A list loaded for another account is dropped.
            if (AccountSession.email(context) == account) { phones.value = loaded; phoneError.value = null }
        } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
            // On failure the previously loaded phone list is kept, and only the error text
            // changes.
            phoneError.value = if (error is TokenApiError) error.message else "Could not load your phones. Check your connection."
        } finally { refreshingPhones.value = false }
    }
}

/**
 * Renders the shop editor. The store is keyed by account, the draft by account and checkRevision,
 * and the editable fields by draft, so a reload resets them. The server-derived state is
 * remembered without keys.
 */
@Composable
fun SitelinkScreen(rules: List<BundleRule>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val signedIn = AccountSession.signedIn(context)
    val account = AccountSession.email(context)
    val store = remember(account) { SitelinkDraftStore(context, account) }
    val checkRevision = remember { mutableStateOf(0) }
    // The draft saved on this phone; it is read again after a failed state change.
    val draft = remember(account, checkRevision.value) { store.load() }
    // These fields reset to the stored values whenever the draft is reloaded, which discards
    // unsaved edits.
    val name = remember(draft) { mutableStateOf(draft.name) }
    val payout = remember(draft) { mutableStateOf<String?>(draft.payout) }
    val selected = remember(draft) { mutableStateOf(draft.offers) }
    val routes = remember(draft) { mutableStateOf(draft.routes) }
    // A blank stored url counts as no reservation, so the preview link from shopLink is shown
    // instead.
    val reservedUrl = remember(draft) { mutableStateOf<String?>(draft.url.ifBlank { null }) }
    val published = remember(draft) { mutableStateOf(draft.live) }
    val serverOffers = remember { mutableStateOf(emptyMap<String, JSONObject>()) }
    // The switch stays hidden until some server reply supplies a revision.
    val serverRevision = remember { mutableStateOf<Long?>(null) }
    val shopEnabled = remember { mutableStateOf(false) }
    val paymentsActive = remember { mutableStateOf(false) }
    val checkedName = remember { mutableStateOf<String?>(null) }
    val nameStatus = remember { mutableStateOf<String?>(null) }
    val nameAvailable = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    val category = remember { mutableStateOf(SitelinkPolicy.categories.first()) }
    val refreshingPhones = remember { mutableStateOf(false) }
    val phones = remember { mutableStateOf(emptyList<SitelinkPhone>()) }
    val phoneError = remember { mutableStateOf<String?>(null) }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Site Link", style = MaterialTheme.typography.headlineSmall)
        // Signed-out users see only the heading and this notice, although the states above are
        // still created.
        if (!signedIn) { Text("Sign in to set up your shop."); return@Column }
        // Editing the name clears the status line and resets availability, which removes the red
        // message shown after a 409.
        OutlinedTextField(name.value, { name.value = it; nameStatus.value = null; nameAvailable.value = true }, Modifier.fillMaxWidth(), label = { Text("Shop name") }, singleLine = true)
        (reservedUrl.value ?: SitelinkPolicy.shopLink(name.value))?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The status text shows in mint while the name counts as available and in the error colour
        // after a 409.
        nameStatus.value?.let { Text(it, color = if (nameAvailable.value) BingwaColors.mint else BingwaColors.error) }
        OutlinedTextField(payout.value.orEmpty(), { payout.value = it }, Modifier.fillMaxWidth(), label = { Text("Payout M-PESA number") }, singleLine = true)
        // The lambda captures the revision from this composition, so a toggle sends the revision
        // that was on screen.
        serverRevision.value?.let { revision ->
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                Text(if (paymentsActive.value) "Shop on (payments active)" else "Shop on", Modifier.weight(1f))
                // Saving is set before the launch, so the switch and the publish button disable in
                // the same frame.
                Switch(shopEnabled.value, { on -> saving.value = true; scope.launch { setSitelinkEnabled(on, revision, context, account, serverRevision, shopEnabled, feedback, checkRevision, saving) } }, enabled = !saving.value)
            }
        }
        Text("Offers in your shop", style = MaterialTheme.typography.titleMedium)
        // A selected id with no matching rule still gets a card, and the card receives a null
        // rule.
        selected.value.keys.forEach { id ->
            Card(Modifier.fillMaxWidth()) { SitelinkOfferContent(id, rules.find { it.id == id }, context, rules, signedIn, refreshingPhones, scope, account, phones, phoneError, routes, serverOffers, feedback, selected) }
        }
        phoneError.value?.let { Text(it, color = BingwaColors.error) }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chosen chip sets the category that the Add buttons below assign.
            SitelinkPolicy.categories.forEach { item -> FilterChip(category.value == item, { category.value = item }, label = { Text(item) }) }
        }
        // Only rules not yet selected are listed. Adding one moves it into the cards above.
        rules.filter { it.id !in selected.value }.forEach { rule ->
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                Text("${rule.name.ifBlank { "Saved offer" }} · KSh ${EngagementTopup.money(rule.amountMinor)}", Modifier.weight(1f))
                TextButton(selectRule(rule, selected, category, feedback)) { Text("Add") }
            }
        }
        Button({
            // Validation runs first. A non-null result is shown as feedback and stops the publish.
            feedback.value = SitelinkPolicy.error(name.value, payout.value.orEmpty(), selected.value, rules.map { it.id }.toSet())
            if (feedback.value == null) {
                saving.value = true
                // The trimmed name is the publish candidate. If the field holds "  shop", the
                // candidate is "shop", so publishSitelink's equality check fails and the name
                // status is not updated.
                val next = draft.copy(name = name.value.trim(), payout = payout.value.orEmpty().trim(), offers = selected.value, routes = routes.value)
                // Selected ids with no matching rule are left out of the catalog. A route is
                // attached only when one is stored for that id.
                val catalog = JSONArray(selected.value.mapNotNull { (id, group) -> rules.find { it.id == id }?.let { rule ->
                    JSONObject().put("id", id).put("name", rule.name).put("amountMinor", rule.amountMinor).put("category", group).put("version", RemoteOfferCodec.version(rule))
                        .apply { routes.value[id]?.let { put("route", JSONObject().put("deviceId", it.deviceId).put("offerId", it.offerId).put("version", it.version)) } }
                } })
                // The session token is read when the button is clicked, not when the request runs.
                scope.launch { publishSitelink(next.name, next, catalog, AccountSession.token(context), context, account, serverRevision, feedback, paymentsActive, payout, serverOffers, selected, routes, shopEnabled, store, name, reservedUrl, checkedName, published, nameStatus, nameAvailable, saving) }
            }
        }, enabled = !saving.value) { Text(if (saving.value) "Saving…" else if (published.value) "Update shop" else "Publish shop") }
        // Feedback from validation, publishing, the switch and Add (which clears it) all shows
        // here.
        feedback.value?.let { Text(it) }
    }
}
