/*
 * Turns an uploaded contacts file into a list of phone-and-name pairs, treating it either as one
 * vCard text or as a ZIP of entries. read looks at the leading bytes to choose between the two
 * paths, and readBounded caps every read it makes. parse turns text into PhoneContact values,
 * which addCards merges into one insertion-ordered map keyed by phone, so the first card seen for
 * a number wins. parse relies on decode for quoted-printable values and on unescape for name text.
 */
package com.draterex.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipInputStream

object ContactFileImport {
    /**
     * FILE_LIMIT (12 × 1024 × 1024 = 12,582,912 bytes) caps both the raw upload and any single ZIP
     * entry, while EXPANDED_LIMIT caps the total expanded bytes of all entries.
     */
    private const val FILE_LIMIT = 12 * 1024 * 1024
    private const val EXPANDED_LIMIT = 24 * 1024 * 1024
    private const val MAX_ENTRIES = 200

    fun read(input: InputStream): List<PhoneContact> {
        val bytes = readBounded(input, FILE_LIMIT)
        val contacts = linkedMapOf<String, PhoneContact>()
        // "PK" signature: treat the file as a ZIP archive.
        if (bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()) {
            // Shared expansion budget: each entry may expand to at most min(FILE_LIMIT,
            // remaining). For example, after entries totalling 20 MiB, the next may add only 4 MiB
            // before readBounded throws.
            var remaining = EXPANDED_LIMIT
            var entries = 0
            var vCards = 0
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entries++
                    if (entries > MAX_ENTRIES) throw IllegalArgumentException("Too many ZIP entries.")
                    // Every entry is expanded before the name check, so directories and skipped
                    // entries also use up the budget.
                    val expanded = readBounded(zip, minOf(FILE_LIMIT, remaining))
                    remaining -= expanded.size
                    // An entry counts toward vCards once it passes these tests, even if it yields
                    // no contacts.
                    if (!entry.isDirectory && entry.name.endsWith("", ignoreCase = true)) {
                        addCards(contacts, expanded)
                        vCards++
                    }
                    zip.closeEntry()
                }
            }
            // An archive whose matching entries hold no usable cards still returns an empty list
            // rather than failing here.
            if (vCards <= 0) throw IllegalArgumentException("The ZIP contains no .vcf files.")
        } else {
            // Non-ZIP input is accepted only if some line reads BEGIN:VCARD, ignoring case.
            val looksLikeVCard = String(bytes, Charsets.UTF_8).lineSequence().any { line ->
                line.trim(*charArrayOf()).equals("BEGIN:VCARD", ignoreCase = true)
            }
            if (!looksLikeVCard) throw IllegalArgumentException("Choose a .vcf file or a ZIP containing .vcf files.")
            addCards(contacts, bytes)
        }
        return contacts.values.toList()
    }

    /**
     * putIfAbsent keeps the first contact for each phone, so later cards or entries with the same
     * number are dropped.
     */
    private fun addCards(contacts: LinkedHashMap<String, PhoneContact>, bytes: ByteArray) {
        parse(String(bytes, Charsets.UTF_8)).forEach { contact ->
            contacts.putIfAbsent(contact.phone, contact)
        }
    }

    /**
     * Throws before writing a chunk that would pass the limit, so the result never exceeds it.
     * With limit 10 and 8 bytes held, a 4-byte chunk throws because 4 > 2.
     */
    private fun readBounded(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (true) {
            val count = input.read(buffer)
            if (count == -1) break
            if (count > limit - output.size()) throw IllegalArgumentException("The contacts file is too large.")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Line-driven state machine: a card's phones are emitted only at END:VCARD and only if a name
     * was found.
     */
    private fun parse(text: String): List<PhoneContact> {
        val contacts = mutableListOf<PhoneContact>()
        // The set drops repeated numbers within one card while keeping their order.
        val phones = linkedSetOf<String>()
        var insideCard = false
        var formattedName = ""
        var structuredName = ""

        fun finish() {
            val name = formattedName.ifBlank { structuredName }.trim()
            if (name.isNotEmpty()) phones.forEach { phone -> contacts += PhoneContact(phone, name) }
            insideCard = false
        }

        fun consume(line: String) {
            // Resetting here means a card with no END line is discarded when the next one begins.
            if (line.equals("BEGIN:VCARD", ignoreCase = true)) {
                insideCard = true
                formattedName = ""
                structuredName = ""
                phones.clear()
                return
            }
            if (!insideCard) return
            if (line.equals("END:VCARD", ignoreCase = true)) {
                finish()
                return
            }
            val separator = line.indexOf(':')
            // Skips lines with no colon or with an empty field part.
            if (separator < 1) return
            val field = line.substring(0, separator)
            // Drops parameters and a group prefix: "item1.TEL;TYPE=CELL" gives "item1.TEL", then
            // "TEL".
            val type = field.substringBefore(';').substringAfterLast('.')
            val value = decode(line.substring(separator + 1), field)
            when {
                type.equals("", ignoreCase = true) -> formattedName = unescape(value)
                type.equals("", ignoreCase = true) -> {
                    val parts = value.split(Regex("(?<!\\\\);")) // Split on semicolons not escaped by a backslash.
                    // Reorders components 1, 2, 0, skipping blanks: "Doe;Jane;Q" becomes "Jane Q
                    // Doe".
                    structuredName = listOfNotNull(parts.getOrNull(1), parts.getOrNull(2), parts.getOrNull(0))
                        .map { unescape(it) }
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                }
                type.equals("", ignoreCase = true) -> {
                    val number = if (value.startsWith("", ignoreCase = true)) {
                        value.substring(4).substringBefore(';')
                    } else {
                        value
                    }
                    // Numbers that PhoneContactImport.phone rejects with null are skipped.
                    PhoneContactImport.phone(number)?.let { phones += it }
                }
            }
        }

        // Joins quoted-printable soft line breaks and folded continuation lines before consuming.
        var line = StringBuilder()
        text.lineSequence().forEach { raw ->
            val current = raw.removePrefix("")
            // A quoted-printable soft break ends in '='. That '=' is removed and the next line is
            // appended, and this check runs before folding is considered.
            if (line.endsWith("=") && line.toString().substringBefore(':').contains("ENCODING=QUOTED-PRINTABLE", ignoreCase = true)) {
                line.setLength(line.length - 1)
                line.append(current.trimStart())
                return@forEach
            }
            // A line starting with a space or tab continues the previous one and loses only its
            // first character. Any other line flushes the buffer to consume.
            if (!current.startsWith(' ') && !current.startsWith('\t')) {
                consume(line.toString())
                line = StringBuilder(current)
            } else {
                line.append(current.substring(1))
            }
        }
        // Flushes the last buffered line, which the loop never consumes.
        consume(line.toString())
        return contacts
    }

    /**
     * Each "=XX" hex pair becomes one byte, and other characters are encoded in the CHARSET
     * parameter's charset. A missing or unknown charset falls back to UTF-8, so with UTF-8
     * "=C3=A9" gives "é".
     */
    private fun decode(value: String, field: String): String {
        if (!field.contains("ENCODING=QUOTED-PRINTABLE", ignoreCase = true)) return value
        val charset = field.split(*charArrayOf())
            .firstOrNull { it.startsWith("CHARSET=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.trim(*charArrayOf())
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
            ?: Charsets.UTF_8
        val bytes = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            // An '=' not followed by two hex digits is kept as a literal character.
            if (value[index] == '=' && index + 2 < value.length) {
                val byte = value.substring(index + 1, index + 3).toIntOrNull(16)
                if (byte != null) {
                    bytes.write(byte)
                    index += 3
                    continue
                }
            }
            bytes.write(value[index].toString().toByteArray(charset))
            index++
        }
        return String(bytes.toByteArray(), charset)
    }

    private fun unescape(value: String) =
        value.replace(Regex("")) { match ->
            when (val symbol = match.groupValues[1]) {
                "", "" -> " "
                else -> symbol
            }
        }
}
