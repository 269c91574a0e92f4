/*
 * Shows and saves the automatic SMS reply settings, with a status line that refreshes once a
 * second. State is read once from ReplySettings, RuleStore and the "sim_routing" preferences when
 * the screen enters composition, then edited in Compose state maps and variables. Pressing Save
 * validates the snapshot, stores the reply SIM slot and writes it through ReplySettings.save. When
 * replies are being enabled without SEND_SMS and READ_PHONE_STATE, the snapshot is parked in the
 * pending variables and the permission launcher's callback writes it instead.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Holds no arguments besides the modifier; every setting is loaded here and saved back when Save
 * is pressed, so leaving the screen without saving drops all edits.
 */
@Composable
fun AutomaticRepliesScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val settings = remember { ReplySettings(context) }
    var enabled by remember { mutableStateOf(settings.enabled()) }
    // One switch state per ReplyKind entry, seeded from the stored per-kind flag.
    val types = remember { mutableStateMapOf<ReplyKind, Boolean>().apply { ReplyKind.entries.forEach { put(it, settings.enabled(it)) } } }
    // Each template starts with its cursor at the end, so a placeholder chip tapped before the
    // field is touched appends to the text.
    val messages = remember { mutableStateMapOf<ReplyKind, TextFieldValue>().apply { ReplyKind.entries.forEach { val template = settings.template(it); put(it, TextFieldValue(template, TextRange(template.length))) } } }
    // Offer rules are loaded once and not reloaded while the screen stays composed, so changes
    // made elsewhere show only after it is rebuilt.
    val rules = remember { RuleStore(context).load() }
    var disabledTopups by remember { mutableStateOf(settings.disabledTopups()) }
    // Maps a disabled rule's id to the id of the rule offered in its place.
    val alternatives = remember { mutableStateMapOf<String, String>().apply { putAll(settings.disabledAlternatives()) } }
    // The four pending values hold the snapshot taken just before the permission request, so the
    // launcher callback saves what was validated rather than anything edited while the dialog is
    // open.
    var pendingTopups by remember { mutableStateOf(false) }
    var pendingAlternatives by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var pendingTypes by remember { mutableStateOf<Map<ReplyKind, Boolean>>(emptyMap()) }
    var pendingMessages by remember { mutableStateOf<Map<ReplyKind, String>>(emptyMap()) }
    val routing = remember { context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE) }
    // The stored slot is zero-based; when nothing is stored, the default of 1 selects the "SIM 2"
    // chip.
    var slot by remember { mutableIntStateOf(routing.getInt("reply_slot", 1)) }
    // Cleared by every edit, so an old success or error message never outlives the change that
    // follows it.
    var feedback by remember { mutableStateOf("") }
    // The result map is ignored and both permissions are checked again directly. The switch and
    // the stored flag follow the outcome, so a denial still saves the templates but with replies
    // turned off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        enabled = granted; val saved = settings.save(granted, pendingTypes, pendingMessages, pendingTopups, pendingAlternatives)
        feedback = if (!saved) "Could not save." else if (granted) "Automatic replies enabled." else "Templates saved. SMS permission needed."
    }
    // Polls the "lastResult" preference every second; the loop runs inside produceState's
    // coroutine and stops when the screen leaves composition.
    val latest by produceState("") { while (true) { value = context.getSharedPreferences("automatic_reply_log", Context.MODE_PRIVATE).getString("lastResult", "") ?: ""; delay(1_000) } }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Automatic replies", style = MaterialTheme.typography.headlineSmall)
        NotifyMeSection()
        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Enable automatic replies", Modifier.weight(1f))
            Switch(enabled, { enabled = it; feedback = "" })
        }
        Text("Reply SIM", style = MaterialTheme.typography.titleMedium)
        // Draws two chips whose indices 0 and 1 are shown as SIM 1 and SIM 2.
        Row { repeat(2) { FilterChip(slot == it, { slot = it; feedback = "" }, { Text("SIM ${it + 1}") }, Modifier.padding(end = 8.dp)) } }
        ReplyKind.entries.forEach { kind ->
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(kind.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium); Switch(types[kind] == true, { types[kind] = it; feedback = "" }) }
            if (kind == ReplyKind.OutsideHours) Text("Sent when an offer is outside its available hours, including when Access duration reschedules it. You can include {scheduled_time} in the message. When off, the Scheduled reply is used for rescheduled orders, or Unavailable offers for unprocessed orders, if enabled.", style = MaterialTheme.typography.bodySmall)
            if (kind == ReplyKind.AlternativeOffer) Text("Sent once when an alternative is selected for an offer outside its available hours. This does not confirm delivery.", style = MaterialTheme.typography.bodySmall)
            val value = messages[kind] ?: TextFieldValue()
            // An edit that would make the text longer than 500 characters is rejected whole and
            // the previous value kept, so an overlong paste inserts nothing.
            OutlinedTextField(value, { if (it.text.length <= 500) { messages[kind] = it; feedback = "" } }, Modifier.fillMaxWidth(), label = { Text("Message") }, maxLines = 5, minLines = 2)
            Text("Tap a placeholder to insert it at the cursor. Its value is filled in when the reply is sent.", style = MaterialTheme.typography.bodySmall)
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The {scheduled_time} chip is offered only for the Scheduled and OutsideHours
                // replies.
                val tags = listOf("firstname", "name", "phone", "txnId", "amount", "time", "date", "offer", "response") + if (kind == ReplyKind.Scheduled || kind == ReplyKind.OutsideHours) listOf("scheduled_time") else emptyList()
                // Adds chips specific to the disabled-offer and alternative-offer replies; other
                // kinds get none.
                val optional = when (kind) {
                    ReplyKind.Disabled -> listOf("alternative", "topup_amount", "alternative_offer")
                    ReplyKind.AlternativeOffer -> listOf("requested_offer", "alternative_offer")
                    else -> emptyList()
                }
                (tags + optional).forEach { tag ->
                    AssistChip(
                        onClick = {
                            val current = messages[kind] ?: TextFieldValue()
                            val updated = insertReplyPlaceholder(current, tag)
                            messages[kind] = updated
                            feedback = if (updated == current) "Not enough room for this placeholder (500 characters maximum)." else ""
                        },
                        label = { Text(when(tag){"txnId"->"Transaction ID";"firstname"->"First name";"name"->"Full name";"phone"->"Phone number";"amount"->"Amount";"offer"->"Package";"date"->"Date";"time"->"Time";"response"->"Carrier response";"alternative"->"Alternative instructions";"topup_amount"->"Top-up amount";"alternative_offer"->"Alternative package";"requested_offer"->"Requested package";"scheduled_time"->"Scheduled time";else->"{$tag}"}) }
                    )
                }
            }
            // The top-up alternatives section is shown only in the disabled-offer card.
            if (kind == ReplyKind.Disabled) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Offer an alternative with top-up", Modifier.weight(1f)); Switch(disabledTopups, { disabledTopups = it; feedback = "" }) }
                if (disabledTopups) {
                    Text("Choose an active, higher-priced alternative for each disabled offer you want to replace. The customer adds the price difference from the same number before midnight (Nairobi time).", style = MaterialTheme.typography.bodySmall)
                    // Only rules that are currently disabled can be given an alternative.
                    val sources = rules.filter { !it.enabled }
                    if (sources.isEmpty()) Text("Disable an offer in Offers first.")
                    sources.forEach { source -> key(source.id) {
                        var show by remember { mutableStateOf(false) }
                        // Null when no alternative is stored for this source or when no rule, or
                        // more than one, has the stored id; the button then reads "Choose
                        // alternative".
                        val target = rules.singleOrNull { it.id == alternatives[source.id] }
                        Text("${source.name} · Ksh ${EngagementTopup.money(source.amountMinor)}", style = MaterialTheme.typography.titleSmall)
                        Box(contentAlignment = Alignment.TopStart) {
                            OutlinedButton({ show = true }) { Text(target?.name ?: "Choose alternative") }
                            DropdownMenu(show, { show = false }) {
                                DropdownMenuItem({ Text("Do not offer an alternative") }, { alternatives.remove(source.id); show = false })
                                // Candidates must be enabled, priced strictly above the source and
                                // have a valid USSD template. For a source of 5000 minor units and
                                // an option of 10000, the label passes the 5000 difference to
                                // EngagementTopup.money.
                                rules.filter { it.enabled && it.amountMinor > source.amountMinor && isValidTemplate(it.ussdTemplate) }.forEach { option ->
                                    DropdownMenuItem({ Text("${option.name} · add Ksh ${EngagementTopup.money(option.amountMinor - source.amountMinor)}") }, { alternatives[source.id] = option.id; show = false })
                                }
                            }
                        }
                        // Checked again because a stored alternative may since have been disabled
                        // or repriced at or below the source; then no top-up hint is shown.
                        if (target != null && target.enabled && target.amountMinor > source.amountMinor) Text("Add Ksh ${EngagementTopup.money(target.amountMinor - source.amountMinor)} for ${target.name}.", style = MaterialTheme.typography.bodySmall)
                    } }
                }
            }
        } } }
        Button({
            // Copies the live state maps so validation and saving work on one fixed snapshot.
            val typeValues = types.toMap()
            val messageValues = messages.mapValues { it.value.text }
            // The checks run in order and only when replies are enabled; the first one that fails
            // sets the message and nothing is saved. A blank template fails only for kinds that
            // are switched on.
            if (enabled && typeValues.any { it.value && messageValues[it.key].isNullOrBlank() }) {
                feedback = "Enter a message for each enabled reply."
            } else if (enabled && typeValues[ReplyKind.Disabled] == true && disabledTopups && alternatives.isEmpty()) {
                feedback = "Choose at least one alternative offer."
            } else if (enabled && typeValues[ReplyKind.Disabled] == true && disabledTopups &&
                !(messageValues[ReplyKind.Disabled].orEmpty().contains("{alternative}") ||
                    (messageValues[ReplyKind.Disabled].orEmpty().contains("{topup_amount}") &&
                        messageValues[ReplyKind.Disabled].orEmpty().contains("{alternative_offer}")))) {
                feedback = "Include {alternative}, or both {topup_amount} and {alternative_offer}, in the disabled-offer message."
            } else {
            // The SIM slot is written before the permission check and the settings save, so it is
            // kept even when the permission is refused or the save fails.
            routing.edit().putInt("reply_slot", slot).apply()
            val required = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
            // Permissions are requested only when replies are being turned on; saving with replies
            // off never prompts.
            if (enabled && required.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
                pendingTypes = typeValues
                pendingMessages = messageValues
                pendingTopups = disabledTopups
                pendingAlternatives = alternatives.toMap()
                launcher.launch(required)
            } else feedback = if (settings.save(enabled, typeValues, messageValues, disabledTopups, alternatives.toMap())) "Reply settings saved." else "Could not save."
            }
        }) { Text("Save settings") }
        if (feedback.isNotBlank()) Text(feedback)
        // Shows the last reply result from the polled log, hidden while it is blank.
        if (latest.isNotBlank()) Text(latest, style = MaterialTheme.typography.bodySmall)
    }
}
