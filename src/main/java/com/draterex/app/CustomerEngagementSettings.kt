/*
 * Shows a switch that turns SMS customer engagement on or off and stores the choice as "enabled"
 * in the private "customer_engagement" preferences. When switching on with any of the three SMS or
 * phone permissions missing, it first launches a permission request, and the result callback only
 * saves if every permission is granted. All writes go through save. The switch state changes only
 * after a successful write, and the feedback text is cleared on each toggle.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable fun CustomerEngagementSettings() {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("customer_engagement", Context.MODE_PRIVATE) }
    // The initial position comes from CustomerEngagement.enabled and afterwards changes only
    // through the enabled callback passed to save.
    var enabled by remember { mutableStateOf(CustomerEngagement.enabled(context)) }
    var feedback by remember { mutableStateOf("") }
    val required = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE)
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        // Re-check the actual grant state rather than trusting the result map.
        if (required.all { context.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED }) save(
            context, preferences, { feedback = it }, { enabled = it }, true
        )
        else feedback = "Allow SMS and phone permissions."
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Customer engagement", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Switch(
            enabled,
            onCheckedChange = { newValue ->
                feedback = ""
                if (newValue && required.any { context.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED })
                    permissions.launch(required)
                else save(context, preferences, { feedback = it }, { enabled = it }, newValue)
            },
        )
    }
    Text(
        "For already-recommended numbers, SMS the customer to choose another number, schedule tomorrow or top up for another offer. Replies expire after 30 minutes. Turn this off to use fallback plans.",
        style = MaterialTheme.typography.bodySmall,
    )
    // A blank string hides the message line, so clearing feedback removes any earlier error.
    if (feedback.isNotBlank()) Text(feedback, style = MaterialTheme.typography.bodySmall)
}

/**
 * state reports an error message, and enabled moves the switch. Neither is called before the
 * checks and the write below decide the outcome.
 */
private fun save(
    context: Context,
    prefs: SharedPreferences,
    state: (String) -> Unit,
    enabled: (Boolean) -> Unit,
    value: Boolean,
) {
    if (value && !AutomaticReplies.canSend(context)) {
        state("Select an active reply SIM in Settings."); return
    }
    // commit writes synchronously and returns false on failure. In that case the switch keeps its
    // old position.
    if (prefs.edit().putBoolean("enabled", value).commit()) {
        // Turning off expires engagement with true and resumes RescheduleScheduler. Turning on may
        // prompt for exact-alarm permission, but the save still stands.
        enabled(value); if (!value) { CustomerEngagement.expire(context, true); RescheduleScheduler.resume(context) }
        else if (!RescheduleScheduler.exactAllowed(context)) RescheduleScheduler.requestPermission(context)
    } else state("Could not save.")
}
