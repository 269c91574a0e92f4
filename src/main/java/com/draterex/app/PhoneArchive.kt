/*
 * Copies sales data between phones as a zip archive with the entries transactions, replies and
 * offers. export writes one stored transaction payload per line, one JSON key/payload object per
 * reply, and the raw bundle_rules text. restore reads those entries inside one database
 * transaction and accepts only an empty destination, unless the stored phone_transfer id equals
 * transferId; in that case it reapplies only the offers. Both methods run under
 * SalesStore.writeLock.
 */
package com.draterex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object PhoneArchive {
    fun export(c: Context, file: File) {
        synchronized(SalesStore.writeLock) {
            val db = TransactionDatabase.get(c).writableDatabase
            ZipOutputStream(file.outputStream().buffered()).use { zip ->
                listOf(
                    "transactions" to "SELECT payload FROM transactions ORDER BY position DESC",
                    "replies" to "SELECT event_key,payload FROM reply_events"
                ).forEach { (entry, sql) ->
                    zip.putNextEntry(ZipEntry(entry))
                    // The writer is never closed because closing it would close the whole archive.
                    // The flush at the end pushes its buffered bytes into the current entry before
                    // closeEntry.
                    val out = OutputStreamWriter(zip, Charsets.UTF_8)
                    db.rawQuery(sql, null).use { cursor ->
                        while (cursor.moveToNext()) {
                            // A reply needs both of its columns on one line, so it is wrapped in
                            // an object whose key and payload fields restore reads back.
                            val line = if (entry == "transactions") cursor.getString(0)
                            else JSONObject().put("key", cursor.getString(0)).put("payload", cursor.getString(1)).toString()
                            out.write(line); out.write("\n")
                        }
                    }
                    out.flush(); zip.closeEntry()
                }
                // This entry is always written; a missing preference yields "[]".
                zip.putNextEntry(ZipEntry("offers"))
                zip.write(
                    c.getSharedPreferences("bundle_rules", Context.MODE_PRIVATE)
                        .getString("rules", "[]")?.toByteArray() ?: ByteArray(0)
                )
                zip.closeEntry()
            }
        }
    }

    fun restore(c: Context, file: File, transferId: String) {
        synchronized(SalesStore.writeLock) {
            val database = TransactionDatabase.get(c)
            val db = database.writableDatabase
            // A transfer that was already applied only refreshes the offers.
            val hadImported = db.rawQuery(
                "SELECT value FROM metadata WHERE key='phone_transfer'",
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) == transferId else false
            }
            // A repeat of the same transfer skips the count check, because its rows already came
            // from that archive.
            if (!hadImported) {
                db.rawQuery("SELECT COUNT(*) FROM transactions", null).use { cursor ->
                    cursor.moveToFirst()
                    if (cursor.getLong(0) != 0L) error("Destination already contains transactions")
                }
            }
            var rulesJson: String? = null
            db.beginTransaction()
            try {
                ZipInputStream(file.inputStream().buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        when (entry.name) {
                            "transactions" -> if (!hadImported) {
                                // Rows get positions 0, -1, -2 and so on in file order. Since
                                // export listed them by descending position, three lines become 0,
                                // -1 and -2, which keeps their relative order.
                                var position = 0L
                                // The reader stops at the end of the current entry. It is left
                                // open, because closing it would close the zip stream.
                                zip.bufferedReader().lineSequence().forEach { line ->
                                    val tx = JSONObject(line)
                                    val row = ContentValues().apply {
                                        put("reference", tx.getString("reference")); put("status", tx.getString("status"))
                                        put("position", position--); put("payload", line)
                                    }
                                    // Any exception here leaves the try block, so endTransaction
                                    // rolls back every row inserted so far.
                                    check(db.insertOrThrow("transactions", null, row) != -1L)
                                }
                            }
                            "replies" -> if (!hadImported) zip.bufferedReader().lineSequence().forEach { line ->
                                val row = JSONObject(line); db.insertOrThrow("reply_events", null, ContentValues().apply {
                                    put("event_key", row.getString("key")); put("payload", row.getString("payload"))
                                })
                            }
                            "offers" -> zip.bufferedReader().readText().also { rulesJson = it; JSONArray(it) }
                            else -> error("Unsupported transfer archive")
                        }
                        zip.closeEntry(); entry = zip.nextEntry
                    }
                }
                // The id is written in the same transaction, so it is stored only if every insert
                // commits. CONFLICT_REPLACE overwrites an earlier id.
                db.insertWithOnConflict("metadata", null, ContentValues().apply {
                    put("key", "phone_transfer"); put("value", transferId)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            // Rules are saved only after the commit, so a failed archive leaves the old rules in
            // place.
            rulesJson?.let {
                check(c.getSharedPreferences("bundle_rules", Context.MODE_PRIVATE).edit().putString("rules", it).commit())
            }
            database.invalidateAfterTransfer()
            val sales = c.getSharedPreferences("sales", Context.MODE_PRIVATE)
            // The revision grows on every restore, including repeats; for example, 4 becomes 5.
            check(sales.edit().putLong("revision", sales.getLong("revision", 0) + 1).commit())
        }
    }
}
