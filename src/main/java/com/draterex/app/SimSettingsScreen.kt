/*
 * Renders a scrollable settings screen backed by three private preference stores: "dashboard" for
 * the seller name, "sms_capture" for payment-SIM and processing switches, and "sim_routing" for
 * the USSD and reply SIM slots. Each control keeps a Compose state seeded from its stored value
 * and writes every change back with apply(). Tapping "Check permissions" swaps the whole screen
 * for FirstLaunchSetup until its callback clears the flag. The processing switch only turns on
 * once RECEIVE_SMS is granted and otherwise asks for it through a permission launcher. The
 * seller-name dialog is drawn after the column, only while editing.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SimSettingsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var permissionSetup by remember { mutableStateOf(false) }
    // While the flag is set, the early return skips every remember below, so their states are
    // rebuilt from the stored values once setup calls back.
    if (permissionSetup) {
        FirstLaunchSetup(autoAdvance = false) { permissionSetup = false }
        return
    }
    val profile = remember { context.getSharedPreferences("dashboard", Context.MODE_PRIVATE) }
    val sms = remember { context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE) }
    val routing = remember { context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE) }
    // A missing or null stored name falls back to "Seller".
    var name by remember { mutableStateOf(profile.getString("seller", "Seller") ?: "Seller") }
    var editingName by remember { mutableStateOf(false) }
    var receive1 by remember { mutableStateOf(sms.getBoolean("receive_sim_1", true)) }
    var receive2 by remember { mutableStateOf(sms.getBoolean("receive_sim_2", true)) }
    // Slot values are 0 for SIM 1 and 1 for SIM 2, and -1 means no SIM is chosen; by default USSD
    // uses SIM 1 and replies (next line) use SIM 2.
    var ussdSlot by remember { mutableIntStateOf(routing.getInt("ussd_slot", 0)) }
    var replySlot by remember { mutableIntStateOf(routing.getInt("reply_slot", 1)) }
    // Shows as on only when the stored flag is true and RECEIVE_SMS is granted right now, so a
    // revoked permission shows off while the stored flag stays true.
    var enabled by remember { mutableStateOf(sms.getBoolean("enabled", false) && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) }
    var keepScreenAwake by remember { mutableStateOf(ScreenAwake.enabled(context)) }
    var feedback by remember { mutableStateOf<String?>(null) }
    // The request result becomes the stored flag, so a denial also writes false.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> enabled = granted; sms.edit().putBoolean("enabled", granted).apply(); feedback = if (granted) "Payment-message processing enabled." else "SMS permission is required. Processing remains off." }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        AppearanceSettings()
        HorizontalDivider()
        OutlinedButton(onClick = { permissionSetup = true }) { Text("Check permissions") }
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Text("◎", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.displaySmall)
            Text(name, modifier = Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { editingName = true }) { Text("Edit") }
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) { Text("Keep screen awake", Modifier.weight(1f)); Switch(checked = keepScreenAwake, onCheckedChange = { keepScreenAwake = it; ScreenAwake.setEnabled(context, it) }) }
        HorizontalDivider()
        SectionTitle("SIM setup")
        Text("SIMs that receive customer payments", fontWeight = FontWeight.Bold)
        SimSwitch("SIM 1", receive1) { receive1 = it; sms.edit().putBoolean("receive_sim_1", it).apply() }
        SimSwitch("SIM 2", receive2) { receive2 = it; sms.edit().putBoolean("receive_sim_2", it).apply() }
        // Only a warning; nothing stops both payment SIMs from being off.
        if (!receive1 && !receive2) Text("Both payment SIMs are off; incoming payments will not be recorded.", style = MaterialTheme.typography.bodySmall)
        Text("SIM used for USSD and token payments", fontWeight = FontWeight.Bold)
        // The two switches act as a single choice: turning SIM 2 on while ussdSlot is 0 stores 1
        // and unchecks SIM 1, while turning the checked switch off stores -1.
        repeat(2) { slot -> SimSwitch("SIM ${slot + 1}", ussdSlot == slot) { on -> ussdSlot = if (on) slot else -1; routing.edit().putInt("ussd_slot", ussdSlot).apply() } }
        // The account picker appears only when a USSD slot is selected and
        // SimAccountRouting.resolve returns null.
        if (ussdSlot >= 0 && SimAccountRouting.resolve(context) == null) {
            val ussdAccounts = SimAccountRouting.accounts(context)
            if (ussdAccounts.isNotEmpty()) {
                Text("USSD call SIM", fontWeight = FontWeight.Bold)
                Text("Choose the same SIM selected above.", style = MaterialTheme.typography.bodySmall)
                ussdAccounts.forEach { handle ->
                    val label = runCatching { context.getSystemService(TelecomManager::class.java).getPhoneAccount(handle)?.label?.toString() }.getOrNull().orEmpty().ifBlank { "SIM ${ussdAccounts.indexOf(handle) + 1}" }
                    // The message depends on the boolean returned by saveChoice.
                    OutlinedButton(onClick = { feedback = if (SimAccountRouting.saveChoice(context, handle)) "USSD call SIM saved." else "Select an active bundle USSD SIM first." }) { Text(label) }
                }
            }
        }
        Text("SIM used for customer replies", fontWeight = FontWeight.Bold)
        // Same single-choice handling as the USSD switches, stored under "reply_slot".
        repeat(2) { slot -> SimSwitch("SIM ${slot + 1}", replySlot == slot) { on -> replySlot = if (on) slot else -1; routing.edit().putInt("reply_slot", replySlot).apply() } }
        HorizontalDivider()
        SectionTitle("Message processing")
        // Turning on without RECEIVE_SMS only launches the request, and the state changes later in
        // the launcher callback; turning off always stores false.
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) { Text("Process authorised payment messages", Modifier.weight(1f)); Switch(checked = enabled, onCheckedChange = { on -> if (on && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.RECEIVE_SMS) else { enabled = on; sms.edit().putBoolean("enabled", on).apply() } }) }
        Text("Record new supported confirmations from the selected payment SIMs. Advanced mode can start the configured bundle USSD automatically. Old SMS are not imported.", style = MaterialTheme.typography.bodySmall)
        LocalBackupControls(context)
        ExtraProcessingSettings()
        ProcessingModeSettings()
        // Shows the latest message, which stays until another action replaces it.
        feedback?.let { Text(it) }
    }

    // Placed outside the column so the dialog overlays the screen rather than scrolling with it.
    if (editingName) {
        // Because this remember sits inside the if, the draft resets to the current name each time
        // the dialog opens.
        var draft by remember { mutableStateOf(name) }
        // Save is disabled for blank input, and the name is stored trimmed, so "  Shop A " is
        // saved as "Shop A"; Cancel or dismissing discards the draft.
        AlertDialog(onDismissRequest = { editingName = false }, confirmButton = { TextButton(onClick = { name = draft.trim(); profile.edit().putString("seller", name).apply(); editingName = false }, enabled = draft.isNotBlank()) { Text("Save") } }, dismissButton = { TextButton(onClick = { editingName = false }) { Text("Cancel") } }, title = { Text("Seller name") }, text = { OutlinedTextField(value = draft, onValueChange = { draft = it }, label = { Text("Name") }, singleLine = true) })
    }
}

/**
 * Shared heading style for the screen's sections.
 */
@Composable private fun SectionTitle(title: String) { Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary) }

/**
 * Holds no state of its own: the caller owns the checked value and must update it in onChange for
 * the switch to move.
 */
@Composable private fun SimSwitch(label: String, selected: Boolean, onChange: (Boolean) -> Unit) { Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) { Text("▣  $label", modifier = Modifier.weight(1f)); Switch(checked = selected, onCheckedChange = onChange) } }
