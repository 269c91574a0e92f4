/*
 * Runs the app's permission onboarding. One composable asks for SMS, phone, notification and
 * optionally contacts permissions, then moves on to a battery-optimisation exemption request; the
 * other asks once for contacts alone. setupPermissions builds the permission list, which
 * FirstLaunchSetup filters down to the missing entries. The permission launcher's callback hands
 * control to the battery step, whose result, or a failure to open any settings screen, completes
 * setup when autoAdvance is set. Both composables record flags in the "onboarding" shared
 * preferences, and FirstLaunchSetup redraws its status list by bumping refreshKey after each
 * result.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shared by setupPermissions, RequestContactsAfterSignIn and the Contacts status row, so all three
 * use the same pair of permissions.
 */
private val contactPermissions = listOf(
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS,
)

/**
 * Builds the list in a fixed order with version gates; for example, on Android 13 with
 * includeContacts true it holds 8 entries, and on Android 12 with includeContacts false it holds 5
 * (no contacts, no POST_NOTIFICATIONS).
 */
fun setupPermissions(includeContacts: Boolean = true): List<String> = buildList {
    add(Manifest.permission.READ_SMS)
    add(Manifest.permission.RECEIVE_SMS)
    if (includeContacts) addAll(contactPermissions)
    add(Manifest.permission.CALL_PHONE)
    add(Manifest.permission.READ_PHONE_STATE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.READ_PHONE_NUMBERS)
    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions leave it
    // out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Asks for any missing contact permissions at most once per preferences store; the result callback
 * is empty, so the outcome is not recorded here.
 */
@Composable
fun RequestContactsAfterSignIn() {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {}

    // LaunchedEffect(Unit) runs on each entry into composition, so the stored flag, not the
    // effect, is what stops a repeat prompt.
    LaunchedEffect(Unit) {
        if (preferences.getBoolean("customer_contacts_prompt_requested", false)) return@LaunchedEffect
        val missing = contactPermissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // Mark the prompt as handled before asking so the customer is asked at most once.
        preferences.edit().putBoolean("customer_contacts_prompt_requested", true).apply()
        // If both permissions are already granted nothing launches, but the flag was still set
        // above.
        if (missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
    }
}

/**
 * With autoAdvance true there are no buttons, contacts are excluded, and the battery step
 * completes setup; with it false the screen shows a Contacts row, action buttons and a Continue
 * button.
 */
@Composable
fun FirstLaunchSetup(autoAdvance: Boolean = true, onComplete: () -> Unit) {
    val context = LocalContext.current
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    // Saveable state survives rotation, so the first-launch request is not fired again, and
    // requesting keeps the buttons disabled while a system screen is open.
    var hasRequestedOnce by rememberSaveable { mutableStateOf(false) }
    var requesting by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the refresh counter and message reset if the activity is recreated.
    var refreshKey by remember { mutableIntStateOf(0) }
    var batteryMessage by remember { mutableStateOf("") }

    fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // Records completion before handing control back; apply writes asynchronously.
    fun finish() {
        context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("permissions_setup_complete", true)
            .apply()
        onComplete()
    }

    // The activity result is ignored; exemption is re-read from PowerManager after returning, and
    // the app-details button also reuses this launcher.
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        requesting = false
        refreshKey++
        batteryMessage = if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            "Battery optimisation is off for Bingwa Pilot."
        } else {
            "Battery optimisation is still on. You can change it below."
        }
        if (autoAdvance) finish()
    }

    // Three outcomes: already exempt completes at once, the per-app request dialog is tried, and
    // the general battery list is tried as a fallback; if both launches fail, a manual hint is
    // shown.
    fun requestBatteryOptimisationExemption() {
        if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            requesting = false
            refreshKey++
            if (autoAdvance) finish()
            return
        }
        requesting = true
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // launch throws when no activity handles the intent, and runCatching turns that into the
        // fallback path.
        val directOpened = runCatching { batteryLauncher.launch(direct) }.isSuccess
        if (!directOpened) {
            val general = runCatching {
                batteryLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }.isSuccess
            if (!general) {
                requesting = false
                batteryMessage = "Open the phone's battery settings and choose unrestricted battery use for Bingwa Pilot."
                if (autoAdvance) finish()
            }
        }
    }

    // The results map is unused; RECEIVE_SMS is checked again directly, and when it is granted the
    // sms_capture "enabled" flag is switched on. The battery step follows whether or not anything
    // was granted.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (granted(Manifest.permission.RECEIVE_SMS)) {
            context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", true).apply()
        }
        refreshKey++
        requestBatteryOptimisationExemption()
    }

    fun requestAll() {
        // Contacts are requested only in manual mode; if every permission is already granted, the
        // list is empty and the flow goes straight to the battery step.
        val toRequest = setupPermissions(includeContacts = !autoAdvance).filterNot(::granted)
        requesting = true
        if (toRequest.isEmpty()) requestBatteryOptimisationExemption() else launcher.launch(toRequest.toTypedArray())
    }

    // hasRequestedOnce, being saveable, stops the automatic request from repeating after a
    // configuration change.
    LaunchedEffect(Unit) {
        if (!hasRequestedOnce) {
            hasRequestedOnce = true
            requestAll()
        }
    }

    // Rebuilt whenever a result comes back so permission and battery state are read again.
    key(refreshKey) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Set up Bingwa Pilot", style = MaterialTheme.typography.headlineMedium)
            Text("Review access for payment messages, phone calls and notifications.")

            // The Phone row reports SimAccountRouting.requiredPermissions(), not the phone entries
            // from setupPermissions.
            val groups = buildList {
                add("SMS" to listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS))
                add("Phone" to SimAccountRouting.requiredPermissions())
                if (!autoAdvance) add("Contacts" to contactPermissions)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add("Notifications" to listOf(Manifest.permission.POST_NOTIFICATIONS))
                }
            }
            // all() on an empty list is true, so a group with no permissions would show as
            // Allowed.
            groups.forEach { (label, permissions) ->
                val allowed = permissions.all(::granted)
                Text(
                    "${if (allowed) "✓" else "○"} $label · ${if (allowed) "Allowed" else "Not allowed"}",
                    color = if (allowed) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
            // Read on every rebuild so returning from settings shows the current state.
            val batteryExempt = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            Text(
                "${if (batteryExempt) "✓" else "○"} Battery optimisation · ${if (batteryExempt) "Off for this app" else "On"}",
            )
            Text(
                "Allow unrestricted battery use so incoming payment processing can continue in the background.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (batteryMessage.isNotBlank()) {
                Text(batteryMessage)
            }
            if (!autoAdvance) {
                OutlinedButton(onClick = ::requestAll, enabled = !requesting) {
                    Text("Allow access")
                }
                OutlinedButton(
                    onClick = ::requestBatteryOptimisationExemption,
                    enabled = !requesting && !batteryExempt,
                ) {
                    Text("Turn off battery optimisation")
                }
                // Does not set requesting, and with autoAdvance false the returning result only
                // refreshes the screen and message.
                OutlinedButton(
                    onClick = {
                        batteryLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    },
                    enabled = !requesting,
                ) {
                    Text("Open battery and app permission settings")
                }
                // Lets the user complete setup whatever was granted, once no request is in flight.
                Button(onClick = ::finish, modifier = Modifier.fillMaxWidth(), enabled = !requesting) { Text("Continue") }
            }
        }
    }
}
