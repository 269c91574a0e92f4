// Stand-in for the phone's contacts (a device): a ContentProvider under ContactsContract's authority
// that answers the Phone.CONTENT_URI query with the rows a test puts in and the contacts the app
// saves (a RawContacts insert, then its name and phone Data rows), as the system's contacts provider
// would. Tests register it with Robolectric.setupContentProvider(PhoneContactsStandIn::class.java,
// ContactsContract.AUTHORITY).
package com.draterex.app.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContentUris
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

class PhoneContactsStandIn : ContentProvider() {
    /** One phone number of one contact. */
    data class Row(val number: String, val name: String, val rawContactId: Long)

    /** The display name of each raw contact the app inserted, by its id. */
    private val names = java.util.concurrent.ConcurrentHashMap<Long, String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID)
        // The only selection the app makes is "raw_contact_id IN (?, ...)".
        val ids = selectionArgs?.map { it.toLong() }?.toSet()
        return MatrixCursor(columns).apply {
            rows.filter { ids == null || it.rawContactId in ids }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }).forEach { row ->
                addRow(columns.map { column ->
                    when (column) { Phone.NUMBER -> row.number; Phone.DISPLAY_NAME -> row.name; Phone.RAW_CONTACT_ID -> row.rawContactId; else -> null }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri == RawContacts.CONTENT_URI) return ((rows.map { it.rawContactId } + names.keys).maxOrNull() ?: 0L).plus(1)
            .also { names[it] = "" }.let { ContentUris.withAppendedId(uri, it) }
        val rawId = values!!.getAsLong(Data.RAW_CONTACT_ID)
        when (values.getAsString(Data.MIMETYPE)) {
            StructuredName.CONTENT_ITEM_TYPE -> names[rawId] = values.getAsString(StructuredName.DISPLAY_NAME).orEmpty()
            Phone.CONTENT_ITEM_TYPE -> rows += Row(values.getAsString(Phone.NUMBER), names[rawId].orEmpty(), rawId)
        }
        return ContentUris.withAppendedId(uri, rawId)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        val rows = java.util.concurrent.CopyOnWriteArrayList<Row>()
    }
}
