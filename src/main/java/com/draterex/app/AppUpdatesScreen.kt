/*
 * Renders a scrollable screen that shows the installed version, starts an update check when it
 * first appears, and offers download and install when AppUpdates reports a newer release. All
 * update state (latest, downloading, progress, readyFile, message, checking) is read from
 * AppUpdates rather than held here.
 */
package com.draterex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AppUpdatesScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered from the first composition, so the version is read once; a null versionName shows
    // as an empty string.
    val installed = remember { AppUpdates.installed(context).versionName.orEmpty() }
    val installPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The settings screen returns no useful result, so this checks the permission again and
        // installs only if it is now granted.
        if (context.packageManager.canRequestPackageInstalls()) AppUpdates.install(context)
    }
    // Keyed on Unit, so the check runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { AppUpdates.check(context, true) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("App updates", style = MaterialTheme.typography.headlineSmall)
        Text("Installed version: $installed")
        AppUpdates.latest?.let { update ->
            if (AppUpdates.available(context)) {
                Text("Version ${update.versionName}", style = MaterialTheme.typography.titleLarge)
                Text(update.notes)
                // Dividing bytes by 1,048,576 gives MiB to one decimal; for example, 5,242,880
                // bytes shows "5.0 MB".
                Text("Download: ${"%.1f".format(update.sizeBytes / 1_048_576.0)} MB")
                if (AppUpdates.downloading) {
                    LinearProgressIndicator(progress = { AppUpdates.progress }, modifier = Modifier.fillMaxWidth())
                }
                // Download stays offered until a downloaded file is ready, and it is disabled
                // while a download runs.
                if (AppUpdates.readyFile == null) Button(onClick = { AppUpdates.download(context) }, enabled = !AppUpdates.downloading) { Text("Download update") }
                else Button(onClick = {
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        // Opens this app's unknown-sources setting; the launcher callback above
                        // completes the install on return.
                        installPermission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                    } else AppUpdates.install(context)
                }) { Text("Install ready") }
            }
        }
        if (AppUpdates.message.isNotBlank()) Text(AppUpdates.message)
        // Disabled during a check or download so a manual check cannot overlap either.
        OutlinedButton(onClick = { AppUpdates.check(context, true) }, enabled = !AppUpdates.checking && !AppUpdates.downloading) { Text("Check now") }
        Text("Updates keep your transactions, offers and settings.", style = MaterialTheme.typography.bodySmall)
    }
}
