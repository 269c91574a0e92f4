/*
 * Shows a card where the user turns recording of incoming payment SMS on or off and grants the SMS
 * permissions it needs. The on/off choice is stored under "enabled" in the "sms_capture"
 * preferences, and the last processing message is read from "lastResult". Compose state mirrors
 * both values along with the RECEIVE_SMS grant. A lifecycle observer reloads all three on resume,
 * and a preference listener updates the result text whenever any key in that file changes.
 * Granting READ_SMS schedules SmsInboxRecovery and also runs it once straight away.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun SmsControls() {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE) }
    // Read only once per composition, so a grant or revoke made in system settings shows up only
    // through the ON_RESUME refresh below.
    var allowed by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) }
    var enabled by remember { mutableStateOf(preferences.getBoolean("enabled", false)) }
    var lastResult by remember { mutableStateOf(preferences.getString("lastResult", "No new M-Pesa SMS checked yet.").orEmpty()) }
    var feedback by remember { mutableStateOf<String?>(null) }
    // The grant result is copied into both allowed and enabled, so a grant turns recording on in
    // one step. A denial also stores enabled as false.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        allowed = granted
        enabled = granted
        preferences.edit().putBoolean("enabled", granted).apply()
        feedback = if (granted) {
            "New incoming M-Pesa payment messages will be recorded."
        } else {
            "SMS permission was not granted. You can enable it in App settings or keep pasting messages."
        }
    }
    // Recovery is scheduled and run only on a grant. A denial just changes the feedback text.
    val recoveryPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            SmsInboxRecovery.schedule(context)
            SmsInboxRecovery.recover(context)
        }
        feedback = if (granted) "SMS recovery enabled." else "Allow SMS access to recover missed payments."
    }
    // Refresh state on resume and whenever the stored result changes.
    DisposableEffect(context) {
        // If the context is not a ComponentActivity, activity is null and no resume refresh is
        // registered. Only the preference listener then keeps the UI current.
        val activity = context as? ComponentActivity
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                allowed = context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                enabled = preferences.getBoolean("enabled", false)
                lastResult = preferences.getString("lastResult", "No new M-Pesa SMS checked yet.").orEmpty()
            }
        }
        // The changed key is ignored, so any write to this preferences file, including toggling
        // "enabled" here, rereads lastResult.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            lastResult = preferences.getString("lastResult", "No new M-Pesa SMS checked yet.").orEmpty()
        }
        activity?.lifecycle?.addObserver(observer)
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Both registrations are removed when the composable leaves composition or the context
        // changes, so neither callback outlives this UI.
        onDispose {
            activity?.lifecycle?.removeObserver(observer)
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    Card {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Incoming SMS", style = MaterialTheme.typography.titleMedium)
            // ON requires both the stored flag and the permission. For example, a flag still true
            // after the permission is revoked displays OFF.
            Text(
                if (enabled && allowed) "Recording is ON" else "Recording is OFF",
                color = MaterialTheme.colorScheme.primary
            )
            Text("Record new supported payment confirmations from M-PESA and additional authorised senders on this phone. Advanced mode can start the matching offer’s configured USSD sequence. Missed confirmations since installation are recovered when SMS recovery is enabled.")
            if (enabled && allowed) {
                OutlinedButton(onClick = {
                    enabled = false
                    preferences.edit().putBoolean("enabled", false).apply()
                }) { Text("Turn recording off") }
            } else {
                // With the permission already granted, this only sets the flag. Otherwise the flag
                // is set later by the request callback.
                Button(onClick = {
                    if (allowed) {
                        enabled = true
                        preferences.edit().putBoolean("enabled", true).apply()
                    } else {
                        request.launch(Manifest.permission.RECEIVE_SMS)
                    }
                }) { Text("Enable new SMS recording") }
            }
            // Shown whenever RECEIVE_SMS is missing, including before the first request.
            if (!allowed) {
                TextButton(onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                }) { Text("Open App settings if permission was denied") }
            }
            // READ_SMS is checked on each recomposition rather than held in state. After a grant,
            // the button disappears because the callback changes feedback, which triggers a
            // recomposition.
            if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                OutlinedButton(onClick = { recoveryPermission.launch(Manifest.permission.READ_SMS) }) {
                    Text("Allow recovery since installation")
                }
            }
            // feedback lives only in memory and is lost when this composable leaves composition,
            // unlike lastResult, which is persisted.
            feedback?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(lastResult, style = MaterialTheme.typography.bodySmall)
        }
    }
}
