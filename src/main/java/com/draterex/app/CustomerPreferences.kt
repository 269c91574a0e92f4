/*
 * Keeps customer settings in one preferences file and reads them as lists. Phone numbers are
 * normalized to a local form starting with 0. Block and approved-sender lists are parsed from free
 * text. saveContact can optionally store a sale's customer as a contact; it checks the blocked
 * list and a per-phone marker key, so each phone is inserted at most once.
 */
package com.draterex.app

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

internal object CustomerPreferences {
    /**
     * Removes whitespace and a leading plus, swaps a 254 prefix for 0 and adds 0 to nine-digit
     * numbers starting 1 or 7. For example, "+254 712 345 678" becomes "0712345678". Any result
     * not matching 0, then 1 or 7, then eight digits returns null.
     */
    fun normalizePhone(value: String): String? {
        val compact = value.filterNot(Char::isWhitespace).removePrefix("+")
        val local = when {
            compact.startsWith("254") -> "0${compact.drop(3)}"
            compact.matches(Regex("[17][0-9]{8}")) -> "0$compact"
            else -> compact
        }
        return local.takeIf { it.matches(Regex("0[17][0-9]{8}")) }
    }

    /**
     * Non-phone senders compare by trimmed uppercase text, so "shop " and "SHOP" give the same
     * key.
     */
    fun senderKey(value: String) = normalizePhone(value) ?: value.trim().uppercase()

    /**
     * Entries may be separated by newlines or commas; blank entries and duplicates are dropped,
     * and entries keep the order they first appear in.
     */
    fun lines(value: String) = value.split('\n', ',')
        .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * Blocked entries are matched as typed, without the normalization approvedSenders applies.
     */
    fun blocked(context: Context) = lines(customerPreferences(context).getString("blocked", "").orEmpty()).toSet()

    fun approvedSenders(context: Context) = lines(customerPreferences(context).getString("approved", "").orEmpty())
        .map(::senderKey).toSet()

    fun saveContact(context: Context, sale: Sale) {
        val prefs = customerPreferences(context)
        // Contact saving is off unless save_contacts has been set.
        if (!prefs.getBoolean("save_contacts", false) || sale.payment.phone in blocked(context)) return
        // A stored contact_<phone> key marks a phone already saved.
        if (context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            prefs.contains("contact_${sale.payment.phone}")
        ) return
        val prefix = prefs.getString("contact_prefix", "Bingwa")?.trim().orEmpty()
        // A blank customer name falls back to the phone, and a blank prefix is dropped, so an
        // empty prefix with no name yields just the phone number.
        val name = listOf(prefix, sale.payment.customerName.ifBlank { sale.payment.phone })
            .filter(String::isNotBlank).joinToString(" ")
        // Both data rows refer back to operation index 0, the new raw contact, which is created
        // with no account type or name.
        val operations = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sale.payment.phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()
        )
        // The URI of the first result, the raw contact, is stored as the marker; apply writes it
        // asynchronously.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations).firstOrNull()?.uri?.let {
            prefs.edit().putString("contact_${sale.payment.phone}", it.toString()).apply()
        }
    }
}

/**
 * Settings file shared by CustomerPreferences and any other code that calls this function.
 */
internal fun customerPreferences(context: Context) = context.getSharedPreferences("customer_settings", Context.MODE_PRIVATE)
