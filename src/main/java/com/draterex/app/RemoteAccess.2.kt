package com.draterex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun RemoteAccessScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Seeded once from storage; after that the switch updates this state and storage together, so
    // the screen reflects a toggle immediately.
    var enabled by remember { mutableStateOf(RemoteAccess.enabled(context)) }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Remote access", style = MaterialTheme.typography.headlineMedium)
        // Shows only the last 8 characters of the ID; a shorter ID is shown whole.
        Text("Phone ID: ${AppDevice.id(context).takeLast(8)}")
        Row(verticalAlignment = Alignment.Top) {
            Text("Enable web portal", Modifier.weight(1f))
            Switch(enabled, {
                enabled = it
                // Saved on every toggle, not on leaving the screen.
                RemoteAccess.setEnabled(context, it)
            })
        }
        Text("Access your phone at remote-portal.example/portal using your app email and PIN. Internet is required for remote controls.")
        Text("When enabled, recent transaction details, daily totals and offers sync to your account. Your phone keeps its full transaction history.")
        Text("Remote access stays connected in the background and reconnects when internet returns.")
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Checked again only when this screen recomposes, so after granting the exemption the
        // button may stay until something else redraws.
        if (enabled && !power.isIgnoringBatteryOptimizations(context.packageName)) {
            OutlinedButton({
                // If no activity handles the request, the exception is swallowed and the tap does
                // nothing.
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
                }
            }) {
                Text("Disable battery limits")
                Text("Improve background reliability", style = MaterialTheme.typography.bodySmall)
            }
        }
        HorizontalDivider()
    }
}
