package com.draterex.app

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PhoneContactImport {
    private val separator = Regex("""[\s().-]""")
    private val whitespace = Regex("""\s+""")

    fun phone(value: String) = CustomerPreferences.normalizePhone(value.replace(separator, ""))

    fun name(value: String, customLabel: String, extraLabels: List<String> = emptyList()): String {
        // Longest labels come first so a label that contains a shorter one is stripped whole;
        // blank labels are dropped so an empty custom label never matches.
        val labels = (listOf("Bingwa", "Bs.", customLabel) + extraLabels)
            .map { it.trim().replace(whitespace, " ") }
            .filter { it.isNotEmpty() }
            .distinct().sortedByDescending { it.length }
        var result = value.trim().replace(whitespace, " ")
        // Repeatedly strip a matching label from the whole name, its start or its end, longest labels first.
        while (result.isNotEmpty()) {
            val label = labels.firstOrNull { result.equals(it, true) || result.startsWith("$it ", true) || result.endsWith(" $it", true) }
            if (label == null) break
            // Whitespace is already collapsed, so removing the label length plus one also drops
            // its single separating space, e.g. "Bingwa John" becomes "John".
            result = when { result.equals(label, true) -> ""; result.startsWith("$label ", true) -> result.substring(label.length + 1); else -> result.dropLast(label.length + 1) }
        }
        result = result.take(160).trim()
        // A name with no letters left, e.g. "0712", becomes empty.
        return result.takeIf { text -> text.any(Char::isLetter) }.orEmpty()
    }

    suspend fun read(context: Context, savedOnly: Boolean = false): List<PhoneContact> = withContext(Dispatchers.IO) {
        // Maps raw contact ids saved under "contact_<phone>" keys to their normalized phone numbers.
        val rawIds = if (savedOnly) customerPreferences(context).all.mapNotNull { (key, value) ->
            val phone = key.removePrefix("contact_").takeIf { key.startsWith("contact_") }?.let(::phone) ?: return@mapNotNull null
            (value as? String)?.substringAfterLast('/')?.toLongOrNull()?.to(phone)
        }.toMap() else emptyMap()
        // With nothing saved there is nothing to match, so the query is skipped.
        if (savedOnly && rawIds.isEmpty()) return@withContext emptyList()
        val seen = linkedMapOf<String, Pair<Long, PhoneContact>>()
        val query = arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID)
        // Ids are queried in chunks of 200 to limit bound arguments per query.
        val batches = if (savedOnly) rawIds.keys.chunked(200) else listOf(null)
        batches.forEach { ids ->
            val selection = ids?.joinToString(",", "raw_contact_id IN (", ")") { "?" }
            val rows = context.contentResolver.query(Phone.CONTENT_URI, query, selection, ids?.map(Long::toString)?.toTypedArray(),
                "${Phone.DISPLAY_NAME} COLLATE NOCASE ASC, _id ASC") ?: error("Contacts unavailable")
            rows.use { cursor ->
                while (cursor.moveToNext()) {
                    val phone = phone(cursor.getString(0).orEmpty()) ?: continue
                    val name = cursor.getString(1).orEmpty().trim()
                    val rawId = cursor.getLong(2)
                    // In saved mode a row is kept only if its raw contact id was saved for this
                    // same phone; the first row per phone wins.
                    if (name.isNotBlank() && (!savedOnly || rawIds[rawId] == phone)) seen.putIfAbsent(phone, rawId to PhoneContact(phone, name))
                }
            }
        }
        // Saved contacts come out highest raw contact id first; otherwise the query's name order
        // is kept.
        seen.values.let { if (savedOnly) it.sortedByDescending { pair -> pair.first } else it.toList() }.map { it.second }
    }
}
