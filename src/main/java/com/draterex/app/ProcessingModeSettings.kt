/*
 * A Compose settings screen that lets the user choose a processing mode, stored in the
 * "ussd_execution" shared preferences, and shows automation and Accessibility status refreshed
 * once a second. Selecting a different mode saves it, drains both AutomaticUssd and ExpressUssd,
 * and, for non-Express modes with no connected service, opens a dialog that leads to the system
 * Accessibility settings. Buttons request call and phone-state permissions and pause automation,
 * and both report back through one shared notice line.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

@Composable fun ProcessingModeSettings() {
    val ctx = LocalContext.current; val prefs = remember { ctx.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE) }
    // The mode is read from preferences once, on first composition; after that, only a tap on this
    // screen changes it.
    var mode by remember { mutableStateOf(ProcessingMode.read(prefs)) }; var dialog by remember { mutableStateOf(false) }; var notice by remember { mutableStateOf("") }
    val phonePermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Any denied permission gives the warning text. An empty result map counts as granted,
        // because all returns true on an empty collection.
        notice = if (it.values.all { granted -> granted }) "Phone permissions granted." else "Automatic USSD needs call and phone-state permissions."
    }
    Text("EngageBot", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    CustomerEngagementSettings()

    HorizontalDivider()
    Text("Processing mode", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    // The order of the checks sets priority: if the app is stopped while an Express request is
    // busy, the status still reads "App stopped."
    val automationStatus by produceState(initialValue = "") {
        while (true) {
            value = when {
                AppProcessing.stopped(ctx) -> "App stopped."
                ExpressUssd.busy -> "Express request is running in the background."
                AutomaticUssd.busy -> "Visible USSD is running."
                else -> "Ready for new matching payments."
            }
            kotlinx.coroutines.delay(1_000)
        }
    }
    Text(automationStatus, style = MaterialTheme.typography.bodySmall)
    ProcessingMode.entries.forEach { option ->
        Row(verticalAlignment = Alignment.Top) {
            // Nothing happens when the selected option is tapped again. A real change is saved
            // before the local state updates, and both queues are drained so work queued under the
            // old mode is not processed under the new one.
            RadioButton(mode == option, { if (mode != option) { option.save(prefs); mode = option; dialog = option != ProcessingMode.Express && AutomaticUssd.service == null; AutomaticUssd.drain(); ExpressUssd.drain() } })
            Column {
                Text(option.label)
                Text(option.description, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // This block only exists in non-Express modes, so switching to Express also cancels its
    // polling coroutine.
    if (mode != ProcessingMode.Express) {
        // Poll the live service state: the Accessibility service may connect while this screen is open.
        val assistanceStatus by produceState(initialValue = "Checking Accessibility connection…") {
            while (true) {
                value = when {
                    AutomaticUssd.service != null -> "USSD assistance: connected"
                    // The service is enabled in settings but Android has not bound it yet, so
                    // AutomaticUssd.service is still null.
                    UssdSession.enabled(ctx) -> "USSD assistance: enabled, waiting for Android to connect. If this persists, turn the service off and on in Accessibility settings."
                    else -> "USSD assistance: off. Enable Bingwa Pilot USSD assistance in Accessibility settings."
                }
                kotlinx.coroutines.delay(1_000)
            }
        }
        Text(assistanceStatus, style = MaterialTheme.typography.bodySmall)
        // This shows the explanatory dialog rather than opening the settings directly.
        OutlinedButton({ dialog = true }) { Text("Open Accessibility settings") }
    }
    OutlinedButton({ phonePermissions.launch(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)) }) { Text("Phone permissions") }
    OutlinedButton({
        // Pause automation and abandon visible USSD; an Express request already sent may still complete.
        ExpressUssd.pause(ctx); UssdSession.cancel()
        notice = "Automation paused. An Express request already sent may still complete; its response will be saved."
    }) { Text("Stop/pause automation") }
    if (notice.isNotBlank()) Text(notice, style = MaterialTheme.typography.bodySmall)
    // Both buttons clear the flag. The confirm button clears it before launching settings, so the
    // dialog is gone when the user returns.
    if (dialog) AlertDialog(
        onDismissRequest = { dialog = false },
        confirmButton = { TextButton({ dialog = false; ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text("Open settings") } },
        dismissButton = { TextButton({ dialog = false }) { Text("Later") } },
        title = { Text("Enable USSD assistance") },
        text = { Text("Open Accessibility, find Bingwa Pilot, and turn on USSD assistance.") }
    )
}
