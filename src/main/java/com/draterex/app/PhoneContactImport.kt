/*
 * Reads contacts from the phone's contacts provider or from a chosen file, cleans their names and
 * numbers, and runs a Compose screen that uploads them to the server in batches of 100. The
 * screen's importContacts loads and builds the payload, then sends each batch through
 * uploadContactBatch, which waits and retries when the server reports a quota error. A preference
 * listener bumps a revision counter whenever a "contact_" key changes. That counter restarts the
 * effect that reloads the saved list through read with savedOnly set. The status text, the
 * importing flag and the read error are Compose state shared by these paths.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object PhoneContactImport {
    /**
     * Spaces, parentheses, dots and hyphens are removed before the number is normalized, so
     * "(0712) 345-678" reaches normalizePhone as "0712345678".
     */
    private val separator = Regex("""[\s().-]""")
    private val whitespace = Regex("""\s+""")

    /**
     * The result can be null; read skips rows where it is.
     */
    fun phone(value: String) = CustomerPreferences.normalizePhone(value.replace(separator, ""))

    fun name(value: String, customLabel: String, extraLabels: List<String> = emptyList()): String {
        // Labels are whitespace-collapsed, blanks and duplicates are dropped, and the longest
        // comes first, so with labels "Bs." and "Bs. Shop" the name "Bs. Shop Jane" loses "Bs.
        // Shop" whole rather than only "Bs.".
        val labels = (listOf("Bingwa", "Bs.", customLabel) + extraLabels)
            .map { it.trim().replace(whitespace, " ") }
            .filter { it.isNotEmpty() }
            .distinct().sortedByDescending { it.length }
        var result = value.trim().replace(whitespace, " ")
        // Repeatedly strip a matching label from the whole name, its start or its end, longest labels first.
        while (result.isNotEmpty()) {
            // A label only matches at a space boundary and ignores case, so "bingwa Ann" matches
            // "Bingwa" but "BingwaAnn" does not.
            val label = labels.firstOrNull { result.equals(it, true) || result.startsWith("$it ", true) || result.endsWith(" $it", true) }
            if (label == null) break
            // The start and end cases remove the label together with its one separating space;
            // because spaces were collapsed, "Bingwa Ann Bs." becomes "Ann Bs." and then "Ann".
            result = when { result.equals(label, true) -> ""; result.startsWith("$label ", true) -> result.substring(label.length + 1); else -> result.dropLast(label.length + 1) }
        }
        // Trimming again drops a space left at the 160-character cut.
        result = result.take(160).trim()
        // A name with no letter, such as only digits, becomes an empty string.
        return result.takeIf { text -> text.any(Char::isLetter) }.orEmpty()
    }

    /**
     * Runs on the IO dispatcher; with savedOnly it returns only rows whose raw contact id and
     * number both match a saved "contact_" entry.
     */
    suspend fun read(context: Context, savedOnly: Boolean = false): List<PhoneContact> = withContext(Dispatchers.IO) {
        // Maps raw contact ids saved under "contact_<phone>" keys to their normalized phone numbers.
        val rawIds = if (savedOnly) customerPreferences(context).all.mapNotNull { (key, value) ->
            val phone = key.removePrefix("contact_").takeIf { key.startsWith("contact_") }?.let(::phone) ?: return@mapNotNull null
            (value as? String)?.substringAfterLast('/')?.toLongOrNull()?.to(phone)
        }.toMap() else emptyMap()
        // With no saved entries there is nothing to match, so no query or empty IN clause is
        // built.
        if (savedOnly && rawIds.isEmpty()) return@withContext emptyList()
        // Keyed by normalized phone so the first row for a number wins; insertion order keeps the
        // query's name-then-_id order.
        val seen = linkedMapOf<String, Pair<Long, PhoneContact>>()
        val query = arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID)
        // Saved ids are queried 200 at a time to bound the bound arguments per query; a full read
        // is one query with no selection.
        val batches = if (savedOnly) rawIds.keys.chunked(200) else listOf(null)
        batches.forEach { ids ->
            val selection = ids?.joinToString(",", "raw_contact_id IN (", ")") { "?" }
            // A null cursor throws, which callers report as a read failure.
            val rows = context.contentResolver.query(Phone.CONTENT_URI, query, selection, ids?.map(Long::toString)?.toTypedArray(),
                "${Phone.DISPLAY_NAME} COLLATE NOCASE ASC, _id ASC") ?: error("Contacts unavailable")
            rows.use { cursor ->
                while (cursor.moveToNext()) {
                    val phone = phone(cursor.getString(0).orEmpty()) ?: continue
                    val name = cursor.getString(1).orEmpty().trim()
                    val rawId = cursor.getLong(2)
                    // In saved mode the row's number must equal the number stored for that raw id,
                    // so a contact whose number was edited drops out.
                    if (name.isNotBlank() && (!savedOnly || rawIds[rawId] == phone)) seen.putIfAbsent(phone, rawId to PhoneContact(phone, name))
                }
            }
        }
        // Saved contacts are ordered by raw contact id, highest first; a full read keeps the name
        // order.
        seen.values.let { if (savedOnly) it.sortedByDescending { pair -> pair.first } else it.toList() }.map { it.second }
    }
}

/**
 * Makes at most three attempts: the first two may each wait after a quota error, and the last runs
 * outside the try so any error reaches the caller.
 */
suspend fun <T> uploadContactBatch(request: suspend () -> T, waitForQuota: suspend () -> Unit): T {
    repeat(2) {
        try {
            return request()
        } catch (error: TokenApiError) {
            // Only 429, or 401 with exactly this message, counts as quota; any other 401 is
            // rethrown at once.
            val quotaRetry = error.statusCode == 429 || (error.statusCode == 401 && error.message == "Too many attempts. Please wait and try again.")
            if (!quotaRetry) throw error
            waitForQuota()
        }
    }
    return request()
}

/**
 * Shows the import controls and progress, then the contacts found by a saved-only read, keyed by
 * phone.
 */
@Composable
fun ContactsPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember(context) { customerPreferences(context) }
    // Holds the "Extra labels" field text, which is split into labels when an import starts.
    var prefix by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Each increment restarts the saved-contacts reload below.
    var revision by remember { mutableIntStateOf(0) }
    var contacts by remember { mutableStateOf<List<PhoneContact>>(emptyList()) }
    var readError by remember { mutableStateOf(false) }

    fun canReadContacts() = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    // The listener is removed when preferences change or the screen leaves composition, so it
    // never outlives the screen.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("contact_") == true) revision += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Without permission, the list is cleared and the settings prompt is shown instead of
    // querying.
    LaunchedEffect(revision) {
        val permitted = canReadContacts()
        readError = !permitted
        if (!permitted) contacts = emptyList()
        else try {
            contacts = PhoneContactImport.read(context, true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            readError = true
        }
    }

    // With no file, contacts come from the phone; otherwise the chosen document is parsed.
    fun importContacts(file: Uri? = null) {
        importing = true
        status = "Reading contacts…"
        // Because this key starts with "contact_", changing it also fires the listener and reloads
        // the saved list.
        val label = preferences.getString("contact_prefix", "").orEmpty()
        // Captured before launching, so the labels stay fixed for the whole import.
        val labels = CustomerPreferences.lines(prefix)
        scope.launch {
            // Declared outside try so the catch can report how far the upload got.
            var checked = 0
            var total = 0
            try {
                val loaded = if (file == null) PhoneContactImport.read(context) else withContext(Dispatchers.IO) { loadContactsFromFile(context, file) }
                // Payload building runs on the Default dispatcher, off the main thread.
                val payload = withContext(Dispatchers.Default) { buildContacts(loaded, label, labels) }
                total = payload.size
                // The finally block still clears importing after this early return.
                if (payload.isEmpty()) {
                    status = "No contacts with a name and a supported mobile number were found."
                    return@launch
                }
                // A missing token fails after total is set, so the user sees "Import stopped after
                // 0 of N".
                val token = AccountSession.token(context).ifBlank { throw IllegalStateException("Sign in first.") }
                val deviceId = AppDevice.id(context)
                var added = 0
                var alreadySaved = 0
                var skipped = 0
                for (batch in payload.chunked(100)) {
                    // Checked before each batch so contacts never go to a different account signed
                    // in mid-import.
                    if (AccountSession.token(context) != token) throw IllegalStateException("BP account changed.")
                    status = "Uploading contacts · $checked of $total checked"
                    val groups = JSONArray(batch.map { JSONObject().put("phone", it.phone).put("fullName", it.name) })
                    val response = uploadContactBatch(
                        request = { contactUploadRequest(context, token, deviceId, groups) },
                        waitForQuota = { contactUploadWait(checked, total) { status = it } },
                    )
                    // A response missing any of these counts throws, which stops the import with a
                    // progress message.
                    added += response.getInt("added")
                    alreadySaved += response.getInt("existing")
                    skipped += response.getInt("incomplete")
                    // Advances only after a batch succeeds: with 250 contacts and a failure on the
                    // third batch, the message reads "stopped after 200 of 250".
                    checked += batch.size
                }
                status = "$added added · $alreadySaved already on server · $skipped skipped"
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Order matters: 404 or 405 wins over every other case, and the file-specific
                // messages apply only while nothing was built.
                status = when {
                    error is TokenApiError && error.statusCode in setOf(404, 405) -> "Contact import is not available on the server yet."
                    error is IllegalArgumentException && total == 0 && file != null -> error.message.orEmpty().ifBlank { "Couldn't read this contacts file." }
                    total == 0 && file != null -> "Couldn't open the contacts file."
                    total == 0 -> "Couldn't read the phone's contacts."
                    else -> "Import stopped after $checked of $total. You can retry without duplicating saved contacts."
                }
            } finally {
                // Runs on success, early return, error and cancellation, re-enabling the controls.
                importing = false
            }
        }
    }

    // Revision is bumped either way, so the saved list is reloaded after the permission answer.
    val contactsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { approved ->
        revision += 1
        if (approved) importContacts()
        else status = "Allow Contacts access to import from this phone."
    }
    // The picker returns null when the user backs out, which starts nothing.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) importContacts(it)
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("Contacts", style = MaterialTheme.typography.headlineSmall)
                Text("Import uploads all eligible contacts from the source you choose to your BP account.")
                // Input is capped at 500 characters and locked during an import.
                OutlinedTextField(
                    value = prefix,
                    onValueChange = { prefix = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !importing,
                    label = { Text("Extra labels") },
                    supportingText = { Text("Added to every imported contact.") },
                    singleLine = true,
                )
                // Permission is checked on each click, so a grant revoked in settings asks again.
                OutlinedButton(
                    onClick = {
                        if (canReadContacts()) importContacts()
                        else contactsPermission.launch(Manifest.permission.READ_CONTACTS)
                    },
                    enabled = !importing,
                ) { Text("Import from this phone") }
                OutlinedButton(
                    onClick = { filePicker.launch(arrayOf("*/*")) },
                    enabled = !importing,
                ) { Text("Import a vCard or spreadsheet file") }
                if (importing) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (status.isNotBlank()) Text(status)
                HorizontalDivider()
                Text("Saved by BP", style = MaterialTheme.typography.titleLarge)
                if (readError) {
                    Text("Allow Contacts access to see contacts BP saved on this phone.")
                    // Opens this app's details page in system settings, where Contacts access can
                    // be granted.
                    TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }) { Text("Open settings") }
                } else if (contacts.isEmpty()) {
                    Text("BP hasn’t saved any contacts on this phone yet.")
                }
            }
        }
        // Phone is a unique key because read keeps one row per number.
        items(contacts, key = { it.phone }) { contact -> ContactRow(contact) }
    }
}

@Composable
private fun ContactRow(contact: PhoneContact) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(contact.name, style = MaterialTheme.typography.titleMedium)
        Text(contact.phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
