/*
 * Moves this phone's offers and token state into a user-chosen JSON file and back, with a Compose
 * panel to drive it. save builds a backup, or reuses the unfinished one kept in app storage. It
 * then sends a receipt to the remote service and writes the backup both locally and to the chosen
 * document. restore validates a file, reports its receipt, puts the offers preference back and
 * reactivates the device, while cancel undoes a pending backup. A single Mutex serialises these
 * three actions, and after each remote or main-thread step they re-check that the signed-in
 * account token has not changed.
 */
package com.draterex.app

import android.content.Context
import android.net.Uri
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object LocalBackup {
    /**
     * Shared by save, restore and cancel so only one of them touches the pending file and device
     * state at a time; read stays outside it because it only parses.
     */
    private val mutex = Mutex()

    /**
     * Compares the current token with the one captured at the start of an action, so an action
     * aborts if the user signed out or switched accounts midway.
     */
    private fun sameAccount(c: Context, session: String) {
        check(AccountSession.token(c) == session) { "Account changed. Sign in to the backup account and try again." }
    }

    /**
     * The pending backup lives in app-private storage and is keyed by the device id, so a
     * different id gives a different file and pending would then report false.
     */
    private fun file(c: Context) = File(c.filesDir, "local-backup-${AppDevice.id(c)}.json")

    /**
     * True while a saved backup has been neither restored nor cancelled; save relies on this to
     * reuse the existing id and secret instead of generating new ones.
     */
    fun pending(c: Context) = file(c).exists()

    /**
     * Lowercase hex SHA-256 of the UTF-8 text; each of the 32 digest bytes becomes two digits, so
     * the result is always 64 characters.
     */
    private fun hash(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Carries the id, the secret and a checksum of the offers string, but not the offers
     * themselves; the checksum covers the raw string, so any re-serialisation of offers changes
     * it.
     */
    private fun receipt(data: JSONObject) = JSONObject()
        .put("id", data.getString("id"))
        .put("secret", data.getString("secret"))
        .put("checksum", hash(data.getString("offers")))

    /**
     * Throws IllegalArgumentException for the size cap and bad fields, and JSONException for
     * malformed JSON or missing keys; callers show either message.
     */
    fun validate(text: String): JSONObject {
        // The cap is 2,097,152 bytes of UTF-8, the same limit read enforces while streaming.
        require(text.toByteArray(Charsets.UTF_8).size <= 2_097_152) { "Backup file is too large" }
        val data = JSONObject(text)
        require(
            data.getString("format") == "bingwa-local-backup" &&
                data.getInt("version") == 1
        ) { "Unsupported backup file" }
        // id must be exactly 32 lowercase hex characters and secret exactly 64, matching what save
        // generates: one dashless UUID for the id, and two concatenated UUIDs for the secret.
        require(
            Regex("[0-9a-f]{32}").matches(data.getString("id")) &&
                Regex("[0-9a-f]{64}").matches(data.getString("secret"))
        ) { "Invalid backup file" }
        require(data.getString("email").isNotBlank()) { "Invalid backup account" }
        // offers is stored as a JSON string rather than a nested array, so it is parsed a second
        // time here; an empty array passes.
        val offers = JSONArray(data.getString("offers"))
        val ids = mutableSetOf<String>()
        for (i in 0 until offers.length()) {
            val offer = offers.getJSONObject(i)
            val id = offer.getString("id")
            // ids.add returns false on a repeated id, so duplicate ids fail; an amountMinor of 0
            // is allowed, a negative one is not.
            require(
                id.isNotBlank() && ids.add(id) &&
                    offer.getLong("amountMinor") >= 0 &&
                    offer.getString("ussdTemplate").isNotBlank()
            ) { "Invalid offers in backup" }
        }
        return data
    }

    /**
     * Writes to a .tmp sibling and syncs it before renaming, so a crash mid-write leaves the
     * previous file intact rather than truncated.
     */
    private fun write(c: Context, data: JSONObject) {
        val target = file(c)
        val temporary = File(target.path + ".tmp")
        FileOutputStream(temporary).use {
            it.write(data.toString().toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        check(temporary.renameTo(target)) { "Could not save backup" }
    }

    /**
     * Runs on the main thread: it re-checks the account and refuses while a USSD end handler is
     * registered, and only then turns processing off.
     */
    private suspend fun stop(c: Context, session: String): Unit = withContext(Dispatchers.Main) {
        sameAccount(c, session)
        check(UssdSession.onEnd == null) { "Wait for the current transaction to finish" }
        AppProcessing.setRunning(c, false)
    }

    suspend fun save(c: Context, uri: Uri) = mutex.withLock {
        check(AccountSession.signedIn(c)) { "Sign in first" }
        val session = AccountSession.token(c)
        // Reuse an unfinished backup; otherwise lock this phone's tokens and create a new one.
        val data = if (pending(c)) validate(file(c).readText()) else {
            // Registration and the active-state check come before anything is paused, so a phone
            // whose tokens are not active fails without side effects.
            AppDevice.register(c); sameAccount(c, session)
            check(AppDevice.state(c) == "active") { "This phone's tokens are not available" }
            stop(c, session)
            // The state becomes locking before units are synced and before used is read, so the
            // recorded used count is taken after the lock.
            withContext(Dispatchers.Main) { sameAccount(c, session); AppDevice.setState(c, "locking") }
            OfflineUnits.sync(c, AccountSession.token(c)); sameAccount(c, session)
            // Worked example: id is one dashless UUID (32 hex) and secret is two (64 hex). offers
            // copies the raw rules string, or "[]" when none is saved. Validation runs before the
            // first write, so an invalid backup is never left pending.
            JSONObject()
                .put("format", "bingwa-local-backup")
                .put("version", 1)
                .put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("secret", UUID.randomUUID().toString().replace("-", "") +
                    UUID.randomUUID().toString().replace("-", ""))
                .put("email", AccountSession.email(c))
                .put("createdAt", System.currentTimeMillis())
                .put("used", OfflineUnits.used(c))
                .put("offers", c.getSharedPreferences("bundle_rules", Context.MODE_PRIVATE)
                    .getString("rules", "[]"))
                .also { validate(it.toString()); write(c, it) }
        }
        // This also applies to a reused backup and ignores case, so a pending file made under
        // another account stops here.
        require(data.getString("email").equals(AccountSession.email(c), true)) {
            "Sign in to the backup account"
        }
        // The receipt sent on creation also carries used; restore sends the receipt without it.
        val receipt = receipt(data).put("used", data.getLong("used"))
        val response = AppDevice.call(c, "backup-create", receipt); sameAccount(c, session)
        // Once the remote call succeeds, the state moves to transferring. remaining and expiresAt
        // from the response are added and the pending file is rewritten, so a retry reuses them.
        AppDevice.setState(c, "transferring")
        data.put("unitsRemaining", response.getLong("remaining"))
            .put("expiresAt", response.getLong("expiresAt"))
        write(c, data)
        // Mode "wt" truncates the destination so a shorter backup leaves no old trailing bytes; a
        // null stream becomes an error.
        c.contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(data.toString().toByteArray(Charsets.UTF_8))
        } ?: error("Cannot open backup destination")
        Unit
    }

    /**
     * Reads in 8192-byte chunks and checks the running total before each append, so an oversized
     * file fails without being fully buffered; for example, 2,097,000 buffered bytes plus an
     * 8192-byte read is rejected.
     */
    suspend fun read(c: Context, uri: Uri) = withContext(Dispatchers.IO) {
        c.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= 2_097_152) { "Backup file is too large" }
                output.write(buffer, 0, read)
            }
            // Decodes the buffer as UTF-8 and returns the validated object for the confirmation
            // dialog.
            validate(output.toString(Charsets.UTF_8.name()))
        } ?: error("Cannot open backup")
    }

    /**
     * Requires the backup's account but not a pending file, so a backup can be restored on a phone
     * that did not create it.
     */
    suspend fun restore(c: Context, data: JSONObject) = mutex.withLock {
        val session = AccountSession.token(c)
        validate(data.toString())
        require(data.getString("email").equals(AccountSession.email(c), true)) {
            "Sign in to the same account as the backup"
        }
        AppDevice.register(c); sameAccount(c, session)
        stop(c, session)
        AppDevice.call(c, "backup-restore", receipt(data)); sameAccount(c, session)
        // commit writes synchronously and returns false on failure, so the check stops before the
        // state becomes active.
        check(
            c.getSharedPreferences("bundle_rules", Context.MODE_PRIVATE).edit()
                .putString("rules", data.getString("offers")).commit()
        ) { "Could not restore offers. Try restoring again." }
        // The state is set to active only after both the remote restore call and the offers write
        // succeed.
        AppDevice.setState(c, "active")
        // Deletes the pending file only when it holds this backup's id; a different pending backup
        // stays.
        if (pending(c) && JSONObject(file(c).readText()).optString("id") == data.getString("id")) {
            check(file(c).delete()) { "Check failed." }
        }
        // Syncs units with the current token and refreshes token access after the device is active
        // again.
        OfflineUnits.sync(c, AccountSession.token(c)); refreshTokenAccess(c); Unit
    }

    /**
     * With a pending file, the remote service is told to cancel that id; without one, cancel
     * succeeds only when registration reports the device as active, and otherwise throws.
     */
    suspend fun cancel(c: Context): Unit = mutex.withLock {
        val session = AccountSession.token(c)
        val data = if (pending(c)) JSONObject(file(c).readText()) else null
        if (data != null) {
            AppDevice.call(c, "backup-cancel", JSONObject().put("id", data.getString("id")))
        } else {
            AppDevice.register(c).also {
                check(it.getString("state") == "active") { "No local backup to cancel" }
            }
        }
        sameAccount(c, session)
        AppDevice.setState(c, "active")
        // pending is checked again before deleting, and a failed delete throws.
        if (pending(c)) check(file(c).delete()) { "Check failed." }
        refreshTokenAccess(c)
    }
}

@Composable
fun LocalBackupControls(c: Context) {
    // All panel state lives in remembered MutableStates. busy disables every button while an
    // action runs, and pending starts from the file and is refreshed after each action.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val confirmBackup = remember { mutableStateOf(false) }
    val restore = remember { mutableStateOf<JSONObject?>(null) }
    val pending = remember { mutableStateOf(LocalBackup.pending(c)) }
    // save only runs once the user picks a destination; a null uri means the picker was dismissed.
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) runAction(scope, c, busy, message, pending) {
            LocalBackup.save(c, uri)
            "Backup saved. Token use is paused until restored or cancelled."
        }
    }
    // Opening a file only reads and validates it, then parks the result in restore to show the
    // confirmation dialog; the empty return leaves no message.
    val open = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) runAction(scope, c, busy, message, pending) {
            val data = LocalBackup.read(c, uri)
            // Assigned on Main because the action itself runs on IO.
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
        OutlinedButton(
            onClick = {
                open.launch(arrayOf("application/json", "application/octet-stream"))
            },
            enabled = !busy.value
        ) { Text("Restore") }
    }
    // Cancel also shows when the device state is locking but no pending file exists, for example
    // when save failed after locking and before its first write.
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

    // Confirming opens the create-document picker, and save itself starts only when a uri comes
    // back.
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
    // The dialog captures the validated data, clears restore before starting, then runs the
    // restore action.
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
    // busy is set before the coroutine starts, so the buttons are disabled on the next
    // recomposition.
    busy.value = true
    scope.launch {
        try {
            // Only the action runs on IO; the state writes around it happen on the scope's own
            // dispatcher.
            val done = withContext(Dispatchers.IO) { action() }
            message.value = done
        } catch (e: Exception) {
            // Shows any exception's message, falling back to generic text when it has none.
            message.value = e.message ?: "Could not complete backup"
        } finally {
            busy.value = false
            // Read from disk in finally, so the flag matches the file even after a failure.
            pending.value = LocalBackup.pending(c)
        }
    }
}
