/*
 * Renders a Compose settings section for handling payment messages and customers, and writes each
 * change straight to the store returned by customerPreferences. Three processing switches, an
 * approved-senders field, a contacts switch gated by the WRITE_CONTACTS runtime permission and two
 * links share one edit dialog, which is keyed by the preference name it edits. List inputs are
 * split with CustomerPreferences.lines, validated, normalized, deduplicated and stored joined by
 * newlines. Field text, notices and the open dialog key live in remember state. SettingsToggle and
 * SettingsLink are stateless rows that report changes through callbacks.
 */
package com.draterex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

@Composable
fun ExtraProcessingSettings() {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered so the store is looked up once, not on every recomposition.
    val prefs = remember { customerPreferences(context) }
    // Preference key currently being edited in the dialog, or null when closed.
    var dialog by remember { mutableStateOf<String?>(null) }
    // The switch starts on only if the stored flag is true and the permission is still granted. If
    // the permission was revoked elsewhere, it shows off while the stored flag stays true.
    var contacts by remember {
        mutableStateOf(
            prefs.getBoolean("save_contacts", false) &&
                context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
        )
    }
    var notice by remember { mutableStateOf<String?>(null) }
    // The permission result sets both the switch and the stored flag, so a denial writes false and
    // shows a notice instead of leaving the switch on.
    val contactLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        contacts = granted
        prefs.edit().putBoolean("save_contacts", granted).apply()
        if (!granted) notice = "Contacts permission was not granted. Automatic saving remains off."
    }
    // Each pair is preference key and label. remember(key) keeps a separate state per key, and an
    // unset key reads as false.
    listOf("process_till" to "Handle Till confirmations", "process_paybill" to "Handle PayBill confirmations", "process_site" to "Handle website payment messages").forEach { (key, label) ->
        var enabled by remember(key) { mutableStateOf(prefs.getBoolean(key, false)) }
        SettingsToggle(label, enabled) { enabled = it; prefs.edit().putBoolean(key, it).apply() }
    }
    Text("Paybill uses the Account Number as the customer number.", style = MaterialTheme.typography.bodySmall)
    // senders is the editable text. savedSenders holds the last persisted value, so the summary
    // line below changes only after Save, not while typing.
    var senders by remember { mutableStateOf(prefs.getString("approved", "") ?: "") }
    var savedSenders by remember { mutableStateOf(prefs.getString("approved", "") ?: "") }
    var senderMessage by remember { mutableStateOf<String?>(null) }
    // Drives both the field's error outline and the colour of senderMessage.
    var senderInvalid by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = senders,
        onValueChange = {
            senders = it
            senderMessage = null
            senderInvalid = false
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Approved senders") },
        placeholder = { Text("Sender name or number") },
        supportingText = { Text("Separate senders with commas or new lines.") },
        isError = senderInvalid,
        maxLines = 5,
        minLines = 2
    )
    // Every entry must be 1 to 32 letters, digits, plus, space, underscore or hyphen. For example,
    // "Shop#1" fails on '#' and nothing is written. If lines yields no entries, all() is true and
    // an empty string is stored. On success, entries pass through senderKey and distinct, and the
    // field is replaced with that canonical text. savedSenders is then re-read from the store.
    Button(onClick = {
        val values = CustomerPreferences.lines(senders)
        val valid = values.all { Regex("[A-Za-z0-9+ _-]{1,32}").matches(it) }
        if (!valid) {
            senderInvalid = true
            senderMessage = "Use sender names or phone numbers, up to 32 characters each. Separate senders with commas or new lines."
            return@Button
        }
        senders = values.map(CustomerPreferences::senderKey).distinct().joinToString("\n")
        prefs.edit().putString("approved", senders).apply()
        savedSenders = prefs.getString("approved", "").orEmpty()
        senderInvalid = false
        senderMessage = if (savedSenders.isBlank()) {
            "Additional senders cleared. M-PESA remains built in."
        } else {
            "✓ ${CustomerPreferences.lines(savedSenders).size} additional sender(s) saved."
        }
        keyboard?.hide()
        focusManager.clearFocus()
    }) { Text("Save") }
    // Red when the last Save was rejected, secondary colour for a success message.
    senderMessage?.let {
        Text(it, color = if (senderInvalid) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary)
    }
    // M-PESA and MPESA are always listed first. takeIf skips the prefix when nothing is saved, so
    // "A\nB" gives "Saved senders: M-PESA, MPESA, A, B" and an empty value gives just the two
    // built-ins.
    Text(
        "Saved senders: M-PESA, MPESA" + (CustomerPreferences.lines(savedSenders)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = ", ")
            .orEmpty()),
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        "Messages must use the supported payment format and match an active offer. Automatic USSD also requires Advanced mode and its setup.",
        style = MaterialTheme.typography.bodySmall
    )
    HorizontalDivider()
    Text("Customers", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
    // Turning on without the permission only launches the request. The state then changes in the
    // launcher callback. Turning off never prompts.
    SettingsToggle("Save customer contacts automatically", contacts) { enabled ->
        if (enabled && context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            contactLauncher.launch(Manifest.permission.WRITE_CONTACTS)
        } else {
            contacts = enabled
            prefs.edit().putBoolean("save_contacts", enabled).apply()
        }
    }
    // Setting the key opens the shared dialog below for that preference.
    SettingsLink("Contact naming", "Choose the prefix added to new customer names") { dialog = "contact_prefix" }
    Text(
        "Saves new recorded customers to this phone's Contacts. Existing phone contacts are not imported. Blocked customers are not auto-saved.",
        style = MaterialTheme.typography.bodySmall
    )
    // Opens the same dialog with the "blocked" key.
    SettingsLink("Blocked customers", "Keep payments for review without preparing fulfillment") { dialog = "blocked" }
    notice?.let { Text(it) }
    // The dialog stays open while the key is non-null. remember(key) reloads value and
    // validationMessage when the key changes, and contact_prefix defaults to "Bingwa" when unset.
    dialog?.let { key ->
        var value by remember(key) { mutableStateOf(prefs.getString(key, if (key == "contact_prefix") "Bingwa" else "") ?: "") }
        var validationMessage by remember(key) { mutableStateOf<String?>(null) }
        // heading is reused in the "saved" notice after a successful save.
        val heading = when (key) { "blocked" -> "Blocked customers"; "contact_prefix" -> "Contact name prefix"; "approved" -> "Approved senders"; else -> "Customer settings" }
        AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text(heading) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when (key) {
                            "blocked" -> "Enter one customer phone per line. 2547… numbers are converted to 07…. Payments remain saved for review."
                            "contact_prefix" -> "Example: Bingwa SAMPLE CUSTOMER. Leave blank to save just the customer's name."
                            "approved" -> "Enter one sender name or number per line. M-PESA and MPESA are recognized by default. Adding a sender does not verify a payment's authenticity."
                            else -> "Enter a value."
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    // List keys get a taller field (3 lines) than the single-value prefix.
                    OutlinedTextField(
                        value = value,
                        onValueChange = {
                            value = it
                            validationMessage = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 5,
                        minLines = if (key == "approved" || key == "blocked") 3 else 1
                    )
                    validationMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = {
                val values = CustomerPreferences.lines(value)
                val cleaned = when (key) {
                    "blocked" -> {
                        // normalizePhone returns null for an entry it rejects, and one null blocks
                        // the whole save.
                        val phones = values.map { CustomerPreferences.normalizePhone(it) }
                        if (phones.any { it == null }) {
                            validationMessage = "Enter complete Kenyan mobile numbers."
                            null
                        } else {
                            // distinct runs after normalization, so entries that normalize to the
                            // same string are stored once.
                            phones.filterNotNull().distinct().joinToString("\n")
                        }
                    }
                    "approved" -> {
                        // Same pattern as the inline sender field, so both paths accept the same
                        // entries.
                        if (values.any { !Regex("[A-Za-z0-9+ _-]{1,32}").matches(it) }) {
                            validationMessage = "Use sender names or phone numbers, up to 32 characters each."
                            null
                        } else {
                            values.map(CustomerPreferences::senderKey).distinct().joinToString("\n")
                        }
                    }
                    else -> value.trim()
                }
                if (cleaned != null) {
                    // Only reached when validation passed. On failure the dialog stays open
                    // showing validationMessage. Other keys store the trimmed text, so a blank
                    // prefix is saved as an empty string.
                    prefs.edit().putString(key, cleaned).apply()
                    dialog = null
                    notice = "$heading saved."
                }
            }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Holds no state of its own. The caller must update checked inside onChange, or the switch will
 * not move.
 */
@Composable
private fun SettingsToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the spare width, pushing the switch to the row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The whole row is one TextButton, so a tap anywhere in it runs onClick.
 */
@Composable
private fun SettingsLink(title: String, subtitle: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onSurface)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            // The chevron sits after the weighted column, so it stays at the right edge.
            Text("›", style = MaterialTheme.typography.headlineSmall)
        }
    }
}
