/*
 * Lists the saved offers and edits one at a time. While an offer is being edited, the editor takes
 * the place of the list. The editor works on a draft copy plus text fields for the three money
 * amounts, converting them to whole minor units only on save. After checks pass, it writes the
 * complete rules list back through ruleStore.save. Two sub-pages, for access hours and adaptive
 * training, take the editor's place and hand their result back into the draft. Nothing reaches the
 * store until Save or Delete.
 */
package com.draterex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.UUID

/** The offers list; an offer opens its editor, which saves through [RuleStore.save]. */
@Composable
fun BundlesPage(rules: List<BundleRule>, ruleStore: RuleStore, modifier: Modifier = Modifier) {
    // Null shows the list; a rule opens the editor in its place.
    var editing by remember { mutableStateOf<BundleRule?>(null) }
    editing?.let { rule ->
        OfferEditor(rule, rules, ruleStore, modifier) { editing = null }
        // Returns early, so the list is not composed at all while editing.
        return
    }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Offers", style = MaterialTheme.typography.headlineSmall)
        // A new offer gets a random UUID id that matches no saved rule, so the editor treats it as
        // new.
        Button({ editing = BundleRule(UUID.randomUUID().toString(), 0, "") }) { Text("Add offer") }
        if (rules.isEmpty()) Text("No offers saved yet.")
        rules.forEach { rule ->
            Card({ editing = rule }, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(rule.name.ifBlank { "Unnamed offer" }, style = MaterialTheme.typography.titleMedium)
                    // The Disabled suffix appears only for offers switched off.
                    Text("Ksh ${amount(rule.amountMinor)} · ${rule.ussdTemplate}${if (rule.enabled) "" else " · Disabled"}", color = BingwaColors.muted)
                }
            }
        }
    }
}

/**
 * Minor units to text, dropping trailing zeros. For example, 15000 → "150", 1550 → "15.5" and 0 →
 * "0".
 */
private fun amount(minor: Long) = BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString()

/**
 * Text to minor units. It rejects negatives, text that is not a number, and more than two
 * decimals. For example, " 12.5 " → 1250, "7" → 700, "12.345" → null (1234.5 has scale 1) and "-1"
 * → null.
 */
private fun minor(text: String): Long? = text.trim().toBigDecimalOrNull()?.movePointRight(2)?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 0 }?.toLong()

@Composable
private fun OfferEditor(original: BundleRule, rules: List<BundleRule>, ruleStore: RuleStore, modifier: Modifier, onClose: () -> Unit) {
    // Keyed on original, so opening a different offer starts from that offer's values.
    var draft by remember(original) { mutableStateOf(original) }
    // A price of zero shows as an empty field, while cost and commission show "0".
    var price by rememberSaveable { mutableStateOf(if (original.amountMinor > 0) amount(original.amountMinor) else "") }
    var cost by rememberSaveable { mutableStateOf(amount(original.costMinor)) }
    var commission by rememberSaveable { mutableStateOf(amount(original.commissionMinor)) }
    // An empty string means the editor itself; "access" and "training" name the two sub-pages.
    var subPage by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The sub-pages return before the BackHandler below is composed, so while one is open only its
    // own back handling applies. Applying copies its result into the draft, and cancelling just
    // returns.
    if (subPage == "access") { AccessDurationPage(draft.access, original.id, rules, { draft = draft.copy(access = it); subPage = "" }) { subPage = "" }; return }
    if (subPage == "training") { AdaptiveTrainingPage(draft.ussdTemplate, draft.adaptive, { draft = draft.copy(adaptive = it); subPage = "" }) { subPage = "" }; return }
    // Back leaves the editor without saving.
    BackHandler(onBack = onClose)
    fun save() {
        // Amounts that minor rejects become -1 for the checks below. Name and template are trimmed
        // before checking and saving.
        val rule = draft.copy(amountMinor = minor(price) ?: -1, costMinor = minor(cost) ?: -1, commissionMinor = minor(commission) ?: -1, name = draft.name.trim(), ussdTemplate = draft.ussdTemplate.trim())
        // The template is checked first, so a bad template shows its example message even when
        // other fields are also wrong.
        error = when {
            !isValidTemplate(rule.ussdTemplate) -> "Enter a valid USSD template, for example *180*5*2*BN*1*1#."
            !RemoteOfferPolicy.valid(rule) -> "Check the name, amounts and retry settings."
            else -> null
        }
        // On an error nothing is written and the editor stays open with the message.
        if (error != null) return
        // The whole list is written, not only this rule. An existing id is replaced at its
        // position; a new id is appended at the end.
        ruleStore.save(if (rules.any { it.id == rule.id }) rules.map { if (it.id == rule.id) rule else it } else rules + rule, synchronous = true)
        onClose()
    }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClose) { Text("Back") }
        // New versus edit depends only on whether the id is already in the saved rules.
        Text(if (rules.any { it.id == original.id }) "Edit offer" else "New offer", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(draft.name, { draft = draft.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(price, { price = it }, Modifier.fillMaxWidth(), label = { Text("Price (Ksh)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(draft.ussdTemplate, { draft = draft.copy(ussdTemplate = it) }, Modifier.fillMaxWidth(), label = { Text("USSD template") }, singleLine = true)
        OutlinedTextField(cost, { cost = it }, Modifier.fillMaxWidth(), label = { Text("Cost (Ksh)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(commission, { commission = it }, Modifier.fillMaxWidth(), label = { Text("Commission (Ksh)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(draft.successResponse, { draft = draft.copy(successResponse = it) }, Modifier.fillMaxWidth(), label = { Text("Success response") })
        Toggle("Enabled", draft.enabled) { draft = draft.copy(enabled = it) }
        Toggle("Retry failed orders", draft.retryEnabled) { draft = draft.copy(retryEnabled = it) }
        Toggle("Retry dropped connections", draft.retryConnections) { draft = draft.copy(retryConnections = it) }
        Toggle("Retry timeouts", draft.retryTimeouts) { draft = draft.copy(retryTimeouts = it) }
        NumberField("Seconds before a timeout retry", draft.timeoutRetrySeconds) { draft = draft.copy(timeoutRetrySeconds = it) }
        NumberField("Timeout retries", draft.timeoutRetryCount) { draft = draft.copy(timeoutRetryCount = it) }
        Toggle("Retry unrecognised replies", draft.retryUnrecognised) { draft = draft.copy(retryUnrecognised = it) }
        NumberField("Seconds before an unrecognised-reply retry", draft.unrecognisedRetrySeconds) { draft = draft.copy(unrecognisedRetrySeconds = it) }
        NumberField("Unrecognised-reply retries", draft.unrecognisedRetryCount) { draft = draft.copy(unrecognisedRetryCount = it) }
        Toggle("Retry when the service is unavailable", draft.retryServiceUnavailable) { draft = draft.copy(retryServiceUnavailable = it) }
        NumberField("Seconds before a service retry", draft.serviceRetrySeconds) { draft = draft.copy(serviceRetrySeconds = it) }
        NumberField("Service retries", draft.serviceRetryCount) { draft = draft.copy(serviceRetryCount = it) }
        NumberField("USSD timeout (seconds)", draft.ussdTimeoutSeconds) { draft = draft.copy(ussdTimeoutSeconds = it) }
        Toggle("Reschedule failed orders", draft.autoReschedule) { draft = draft.copy(autoReschedule = it) }
        NumberField("Reschedule at minute of day (0-1439)", draft.rescheduleMinuteOfDay) { draft = draft.copy(rescheduleMinuteOfDay = it) }
        OutlinedButton({ subPage = "access" }) { Text("Access hours") }
        // Training is enabled only for a template that passes the same check Save applies.
        OutlinedButton({ subPage = "training" }, enabled = isValidTemplate(draft.ussdTemplate.trim())) { Text("Adaptive training") }
        error?.let { Text(it, color = BingwaColors.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(::save) { Text("Save offer") }
            // Shown only for saved offers; it writes the list without this id and closes.
            if (rules.any { it.id == original.id }) OutlinedButton({ ruleStore.save(rules.filter { it.id != original.id }, synchronous = true); onClose() }) { Text("Delete") }
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(checked, onChange) }
}

@Composable
private fun NumberField(label: String, value: Int, onChange: (Int) -> Unit) {
    // Keyed on value, so an outside change resets the text. Text that is not a number (empty, "-")
    // stays in the field but is not sent on, so the draft keeps the last valid number; for
    // example, clearing "30" leaves the draft at 30.
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(text, { text = it; it.toIntOrNull()?.let(onChange) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}
