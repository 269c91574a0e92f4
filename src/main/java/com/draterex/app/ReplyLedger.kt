/*
 * Stores automatic-reply events as JSON payloads in the reply_events table, keyed by an event key
 * string, after a one-time move of the same data out of a SharedPreferences JSON log. The
 * constructor imports the old log once, writes it to a backup file, and then deletes the
 * preference. After that, claim adds a key only if it is new, get reads a stored payload back, and
 * update rewrites a payload that was already claimed.
 */
package com.draterex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

class ReplyLedger(context: Context) {
    private val prefs =
        context.getSharedPreferences("automatic_reply_log", Context.MODE_PRIVATE)
    private val db = TransactionDatabase.get(context).writableDatabase

    init {
        // moveToFirst is true only when a row exists, so any reply_imported row counts as done,
        // whatever its value.
        val imported = db.rawQuery("SELECT value FROM metadata WHERE key='reply_imported'", null)
            .use { it.moveToFirst() }
        if (!imported) {
            val log = JSONObject(prefs.getString(KEY_EVENTS, "{}") ?: "{}")
            // If insertOrThrow throws, setTransactionSuccessful is skipped, endTransaction rolls
            // back, and the flag stays unwritten, so the import runs again next time.
            db.beginTransaction()
            try {
                log.keys().forEach { key ->
                    db.insertOrThrow("reply_events", null, values(key, log.getJSONObject(key)))
                }
                db.execSQL("INSERT INTO metadata VALUES ('reply_imported','1')")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // This is separate from the import check, so a log still present after an earlier import
        // is backed up and removed too.
        if (prefs.contains(KEY_EVENTS)) {
            val backup = File(context.filesDir, "replies-before-database.json")
            // An existing backup is never overwritten, so the first copy is the one kept.
            if (!backup.exists()) {
                backup.writeText(prefs.getString(KEY_EVENTS, "{}") ?: "{}")
            }
            // commit writes synchronously, and check throws IllegalStateException if it reports
            // failure.
            check(prefs.edit().remove(KEY_EVENTS).commit())
        }
    }

    private fun values(key: String, event: JSONObject) = ContentValues().apply {
        put("event_key", key)
        put("payload", event.toString())
    }

    fun get(key: String): JSONObject? =
        db.rawQuery("SELECT payload FROM reply_events WHERE event_key=?", arrayOf(key)).use {
            if (it.moveToFirst()) JSONObject(it.getString(0)) else null
        }

    /**
     * CONFLICT_IGNORE makes the insert return -1 for a key already present, so true means this
     * call stored it first.
     */
    fun claim(key: String, event: JSONObject): Boolean =
        db.insertWithOnConflict("reply_events", null, values(key, event), SQLiteDatabase.CONFLICT_IGNORE) != -1L

    fun update(key: String, event: JSONObject) {
        // Throws unless exactly one row matched, so the key must already be claimed.
        check(db.update("reply_events", values(key, event), "event_key=?", arrayOf(key)) == 1)
    }
    private companion object {
        const val KEY_EVENTS = "events"
    }
}
