/*
 * Lets the user turn SMS alerts for failed transactions on or off, with a notification number and
 * a SIM slot, and saves them through OperatorFailureSettings. The switch, phone field and SIM
 * chips start from the stored values but only change local Compose state until Save is pressed.
 * Save normalizes the number first. If alerts are on and SMS or phone-state permission is missing,
 * it stores the number and slot in pending state and launches the permission request. The
 * permission callback then saves from those pending values instead of the live fields.
 */
package com.draterex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun NotifyMeSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // An empty or blank message hides the feedback text at the bottom of the section.
    var feedback by remember { mutableStateOf("") }
    val operatorSettings = remember { OperatorFailureSettings(context) }

    // remember reads the stored settings only on the first composition, so later changes made
    // elsewhere do not show here.
    var slot by remember { mutableIntStateOf(operatorSettings.slot()) }
    // Holds the slot as it was when the permission prompt was launched, so the callback saves that
    // value.
    var pendingSlot by remember { mutableIntStateOf(slot) }
    var operatorEnabled by remember { mutableStateOf(operatorSettings.enabled()) }
    var operatorPhone by remember { mutableStateOf(operatorSettings.phone()) }
    var pendingOperatorPhone by remember { mutableStateOf("") }

    // After the permission prompt, save the values captured before launching it.
    val operatorPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val granted = listOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE,
        ).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        // Whether alerts are enabled depends on a fresh check of both permissions, not on the
        // results map. If either permission is denied, the switch turns off and the saved setting
        // is disabled.
        operatorEnabled = granted
        // save returns false on failure, and that message takes priority over the permission
        // message.
        val saved = operatorSettings.save(granted, pendingOperatorPhone, pendingSlot)
        feedback = if (!saved) {
            "Could not save failure alerts."
        } else if (granted) {
            "Operator failure SMS alerts enabled."
        } else {
            "SMS permission is needed for failure alerts."
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Notify me", style = MaterialTheme.typography.titleLarge)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("SMS me when a transaction fails", Modifier.weight(1f))
                    Switch(
                        checked = operatorEnabled,
                        onCheckedChange = {
                            operatorEnabled = it
                            feedback = ""
                        },
                    )
                }
                OutlinedTextField(
                    value = operatorPhone,
                    onValueChange = { if (it.length <= 20) operatorPhone = it },
                    label = { Text("Notification phone number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "Independent of customer replies. Sends the transaction reference, customer number, offer, amount and failure reason using the alert SMS SIM below. No failure alert is sent while fallback is still queued or delivery is unknown.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(onClick = {
                    val normalized = CustomerPreferences.normalizePhone(operatorPhone)
                    if (operatorEnabled && normalized == null) {
                        feedback = "Enter a valid notification phone number."
                        return@Button
                    }
                    val needed = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
                    if (operatorEnabled && needed.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
                        // normalized cannot be null here, because the enabled-and-invalid case has
                        // already returned. orEmpty only satisfies the nullable type.
                        pendingOperatorPhone = normalized.orEmpty()
                        pendingSlot = slot
                        operatorPermissions.launch(needed)
                    } else {
                        // With alerts disabled and a number that does not normalize, the raw text
                        // is saved. For example, save(false, "abc", slot).
                        feedback = if (operatorSettings.save(operatorEnabled, normalized ?: operatorPhone, slot)) {
                            "Operator failure alerts saved."
                        } else {
                            "Could not save failure alerts."
                        }
                    }
                }) {
                    Text("Save")
                }
            }
        }

        Text("Alert SMS SIM", style = MaterialTheme.typography.titleMedium)
        Row {
            // Two chips for indices 0 and 1 appear as "SIM 1" and "SIM 2". Tapping a chip changes
            // only local state until Save is pressed.
            repeat(2) { index ->
                FilterChip(
                    selected = slot == index,
                    onClick = { slot = index },
                    label = { Text("SIM ${index + 1}") },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
        // Shows the latest result from Save or the permission callback. Toggling the switch clears
        // it.
        if (feedback.isNotBlank()) Text(feedback)
    }
}
