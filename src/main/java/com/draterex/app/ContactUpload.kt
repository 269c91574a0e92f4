package com.draterex.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * The file's own IllegalArgumentException messages reach the caller unchanged.
 */
fun loadContactsFromFile(context: Context, file: Uri): List<PhoneContact> =
    context.contentResolver.openInputStream(file)?.use(ContactFileImport::read)
        ?: throw IllegalStateException("Couldn't open the contacts file.")

/**
 * Names lose the stored and typed labels; a contact whose name is left blank is dropped, and the
 * first contact per phone wins.
 */
fun buildContacts(loaded: List<PhoneContact>, label: String, labels: List<String>): List<PhoneContact> =
    loaded.mapNotNull { contact ->
        val phone = PhoneContactImport.phone(contact.phone) ?: return@mapNotNull null
        PhoneContactImport.name(contact.name, label, labels).takeIf { it.isNotEmpty() }?.let { PhoneContact(phone, it) }
    }.distinctBy { it.phone }

suspend fun contactUploadRequest(context: Context, token: String, deviceId: String, groups: JSONArray): JSONObject =
    tokenApi("/account/contacts/import", JSONObject().put("deviceId", deviceId).put("groups", groups), token, deviceId = deviceId)

/**
 * Waits 15 seconds before the next quota retry, showing how far the upload got.
 */
suspend fun contactUploadWait(checked: Int, total: Int, status: (String) -> Unit) {
    status("Server busy · retrying shortly · $checked of $total checked")
    delay(15_000)
}
