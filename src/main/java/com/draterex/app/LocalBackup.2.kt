package com.draterex.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun LocalBackupControls(c: Context) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val confirmBackup = remember { mutableStateOf(false) }
    val restore = remember { mutableStateOf<JSONObject?>(null) }
    // Read once on first composition. Afterwards it only changes when runAction finishes.
    val pending = remember { mutableStateOf(LocalBackup.pending(c)) }
    // A null uri means the picker was closed without choosing a file, so nothing runs.
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) runAction(scope, c, busy, message, pending) {
            LocalBackup.save(c, uri)
            "Backup saved. Token use is paused until restored or cancelled."
        }
    }
    val open = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) runAction(scope, c, busy, message, pending) {
            val data = LocalBackup.read(c, uri)
            // The file is only parsed here. Nothing is replaced until the user confirms the dialog
            // below. The state is set back on the main thread because this block runs on IO, and
            // the empty result clears any old message.
            withContext(Dispatchers.Main) { restore.value = data }
            ""
        }
    }

    Text("Backup and restore", style = MaterialTheme.typography.titleLarge)
    Text("Save offers and tokens to a local file. Internet is needed to verify tokens.")
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = { confirmBackup.value = true },
            enabled = !busy.value
        ) { Text(if (pending.value) "Save backup again" else "Backup") }
        // Files typed as generic binary are accepted as well as JSON.
        OutlinedButton(
            onClick = {
                open.launch(arrayOf("application/json", "application/octet-stream"))
            },
            enabled = !busy.value
        ) { Text("Restore") }
    }
    // Cancel is also offered while the device state is "locking", even if no backup is recorded as
    // pending.
    if (pending.value || AppDevice.state(c) == "locking") {
        TextButton(
            onClick = {
                runAction(scope, c, busy, message, pending) {
                    LocalBackup.cancel(c)
                    "Backup cancelled. Tokens are available on this phone."
                }
            },
            enabled = !busy.value
        ) { Text("Cancel backup") }
    }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.value.isNotBlank()) Text(message.value)

    // Saving pauses token use, so it only starts after this confirmation.
    if (confirmBackup.value) {
        AlertDialog(
            onDismissRequest = { confirmBackup.value = false },
            title = { Text("Save a clean backup?") },
            text = {
                Text("Your contacts and salary settings will be kept. Token use will pause until you restore or cancel this backup.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmBackup.value = false
                        save.launch("Bingwa-Pilot-backup.json")
                    }
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { confirmBackup.value = false }) {
                    Text("Keep working")
                }
            }
        )
    }
    restore.value?.let { data ->
        AlertDialog(
            onDismissRequest = { restore.value = null },
            title = { Text("Restore this backup?") },
            text = {
                Text("Your current contacts, settings, and finished records on this phone will be replaced.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        restore.value = null
                        runAction(scope, c, busy, message, pending) {
                            // The dialog is cleared before this starts, so the same data cannot be
                            // restored twice from one dialog.
                            LocalBackup.restore(c, data)
                            "Offers and tokens restored. Start the app when ready."
                        }
                    }
                ) { Text("Restore") }
            },
            dismissButton = {
                TextButton(onClick = { restore.value = null }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Runs [action] on the IO dispatcher while [busy] is set, shows its result or error
 * in [message], and refreshes [pending] afterwards.
 */
private fun runAction(
    scope: CoroutineScope,
    c: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    pending: MutableState<Boolean>,
    action: suspend () -> String
) {
    // Set before launching so every button is disabled at once and a second tap cannot start a
    // parallel action.
    busy.value = true
    scope.launch {
        try {
            val done = withContext(Dispatchers.IO) { action() }
            message.value = done
        } catch (e: Exception) {
            // Exceptions without a message still show readable text.
            message.value = e.message ?: "Could not complete backup"
        } finally {
            busy.value = false
            // Refreshed in finally so the buttons and label match the stored state even when the
            // action failed part way.
            pending.value = LocalBackup.pending(c)
        }
    }
}
