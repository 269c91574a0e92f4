/*
 * Stores sales in a SQLite table keyed by reference, with a numeric position column whose
 * descending order gives display order, and mirrors those positions in memory as ranks. read
 * imports a legacy JSON array once, then loads every row and rebuilds ranks. insertOne, write,
 * replaceOne and verifyOne change rows and keep ranks in step, while updateQueue applies the same
 * deltas to the optional filtered maps that callers attach. queuedOrder, write and updateQueue
 * look up ranks, so read or insertOne must have stored a position for each reference they touch.
 * Two keyset-paged queries serve history lookups, and invalidateAfterTransfer drops all in-memory
 * state.
 */
package com.draterex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import java.io.IOException
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TransactionDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "transactions.db", null, 5) {
    companion object {
        /**
         * One helper per database file path, so callers passing different contexts share the same
         * open database and the same ranks.
         */
        private val instances = linkedMapOf<String, TransactionDatabase>()

        fun get(context: Context): TransactionDatabase = synchronized(instances) {
            val key = context.getDatabasePath("transactions.db").absolutePath
            instances.getOrPut(key) {
                // The application context is kept rather than the caller's, so the helper does not
                // hold on to a shorter-lived context.
                TransactionDatabase(context.applicationContext)
            }
        }
    }

    /**
     * Maps each stored reference to its position column value; it is rebuilt by read, extended by
     * insertOne and replaced by write after a commit.
     */
    private val ranks = linkedMapOf<String, Long>()

    init {
        // Write-ahead logging lets reads run while a write transaction is open.
        setWriteAheadLoggingEnabled(true)
    }

    @Volatile
    var cached: List<Sale>? = null
    var referenceIndex: MutableMap<String, Int>? = null
    var indexOffset: Int = 0
    var queued: MutableMap<String, Sale>? = null
    var engagements: MutableMap<String, Sale>? = null
    var verifications: MutableMap<String, Sale>? = null
    var maintenance: MutableMap<String, Sale>? = null
    var accounting: HistoryAccounting? = null
    var remoteAccounting: HistoryAccounting? = null

    /**
     * Queued sales keyed by rank, built lazily from queued; a null value means it must be rebuilt.
     */
    private var queuedRanks: TreeMap<Long, Sale>? = null
    /**
     * Newest-first list cached until updateQueue, read, write or invalidateAfterTransfer clears
     * it.
     */
    private var queueSnapshot: List<Sale>? = null

    /**
     * getValue throws if a queued sale has no rank, so ranks must cover every queued reference.
     * The descending map puts the highest position, the newest row, first.
     */
    fun queuedOrder(): List<Sale> {
        if (queuedRanks == null) {
            queuedRanks = TreeMap<Long, Sale>().also { sorted ->
                (queued ?: emptyMap()).values.forEach { sorted[ranks.getValue(it.payment.reference)] = it }
            }
        }
        return queueSnapshot ?: queuedRanks!!.descendingMap().values.toList().also { queueSnapshot = it }
    }

    /**
     * Each attached map is updated only when non-null; deleted references are dropped and each
     * changed sale is kept or removed by that map's own rule.
     */
    fun updateQueue(delta: TransactionDelta) {
        maintenance?.let { candidates ->
            delta.deleted.forEach { candidates.remove(it) }
            delta.changed.forEach {
                if (MaintenanceCandidates.includes(it)) {
                    candidates[it.payment.reference] = it
                } else {
                    candidates.remove(it.payment.reference)
                }
            }
        }
        verifications?.let { pending ->
            delta.deleted.forEach { pending.remove(it) }
            delta.changed.forEach {
                if (VerificationPolicy.waiting(it)) {
                    pending[it.payment.reference] = it
                } else {
                    pending.remove(it.payment.reference)
                }
            }
        }
        engagements?.let { candidates ->
            delta.deleted.forEach { candidates.remove(it) }
            delta.changed.forEach {
                if (it.status == "Engage customer") {
                    candidates[it.payment.reference] = it
                } else {
                    candidates.remove(it.payment.reference)
                }
            }
        }
        // The queued map also keeps queuedRanks in step; with no queued map the method stops here.
        val map = queued ?: return
        delta.deleted.forEach { reference -> map.remove(reference)?.let {
            // Entries are found by scanning for the reference, because the old rank may already be
            // gone from ranks.
            queuedRanks?.entries?.removeIf { row -> row.value.payment.reference == it.payment.reference }
        } }
        delta.changed.forEach {
            // The entry under the sale's current rank is removed first, so a status change leaves
            // no stale entry. The put below needs the rank to exist.
            ranks[it.payment.reference]?.let { old -> queuedRanks?.remove(old) }
            if (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD") map[it.payment.reference] = it else map.remove(it.payment.reference)
            if (map.containsKey(it.payment.reference)) queuedRanks?.put(ranks.getValue(it.payment.reference), it)
        }
        // The snapshot is always discarded, even when queuedRanks is still null and is rebuilt
        // later.
        queueSnapshot = null
    }

    override fun onCreate(database: SQLiteDatabase) {
        // Positions are assigned by this code, not by SQLite, and the NOCASE index supports
        // case-insensitive reference lookups.
        database.execSQL("CREATE TABLE transactions (reference TEXT PRIMARY KEY, position INTEGER NOT NULL, status TEXT NOT NULL, payload TEXT NOT NULL)")
        database.execSQL("CREATE INDEX transaction_reference_nocase ON transactions(reference COLLATE NOCASE)")
        database.execSQL("CREATE INDEX transaction_status ON transactions(status)")
        database.execSQL("CREATE INDEX transaction_position ON transactions(position DESC)")
        database.execSQL("CREATE TABLE reply_events (event_key TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        database.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        database.receiptIds()
        database.execSQL("CREATE TABLE verification_receipts(receipt_key TEXT PRIMARY KEY,reference TEXT NOT NULL)")
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) database.execSQL("CREATE TABLE verification_receipts(receipt_key TEXT PRIMARY KEY,reference TEXT NOT NULL)")
        if (oldVersion < 4) database.receiptIds()
        if (oldVersion < 3) database.execSQL("CREATE INDEX IF NOT EXISTS transaction_reference_nocase ON transactions(reference COLLATE NOCASE)")
        if (oldVersion < 2) database.execSQL("CREATE TABLE IF NOT EXISTS reply_events (event_key TEXT PRIMARY KEY, payload TEXT NOT NULL)")
    }

    /**
     * receipt_ids is seeded from existing rows, and the trigger adds each later insert. No delete
     * removes from it, so a reference once stored still counts as known after its sale is deleted.
     */
    private fun SQLiteDatabase.receiptIds() {
        execSQL("CREATE TABLE receipt_ids(reference TEXT PRIMARY KEY COLLATE NOCASE)")
        execSQL("INSERT OR IGNORE INTO receipt_ids SELECT reference FROM transactions")
        execSQL("CREATE TRIGGER remember_receipt AFTER INSERT ON transactions BEGIN INSERT OR IGNORE INTO receipt_ids(reference) VALUES(NEW.reference); END")
    }

    /**
     * Rank caches are cleared first because ranks is rebuilt from the table below.
     */
    fun read(legacy: String, decode: (JSONObject) -> Sale): List<Sale> {
        queuedRanks = null
        queueSnapshot = null
        val database = writableDatabase
        // The import runs only while no 'imported' metadata row exists. A JSON error or a
        // duplicate reference throws inside the transaction, which rolls back and leaves the
        // import to be retried.
        val imported = database.rawQuery("SELECT value FROM metadata WHERE key='imported'", null).use { it.moveToFirst() }
        if (!imported) {
            val array = JSONArray(legacy)
            database.beginTransaction()
            try {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    database.insertOrThrow("transactions", null, ContentValues().apply {
                        put("reference", item.getString("reference"))
                        // The first array item gets the highest position, so with three items the
                        // positions are 3, 2, 1 and the original order is kept when sorting by
                        // position descending.
                        put("position", (array.length() - index).toLong())
                        put("status", item.getString("status"))
                        put("payload", item.toString())
                    })
                }
                database.execSQL("INSERT INTO metadata VALUES ('imported','1')")
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        return buildList {
            ranks.clear()
            database.rawQuery("SELECT reference, position, payload FROM transactions ORDER BY position DESC", null).use {
                while (it.moveToNext()) {
                    ranks[it.getString(0)] = it.getLong(1)
                    add(decode(JSONObject(it.getString(2))))
                }
            }
        }
    }

    /**
     * The match ignores case and includes references whose rows have since been deleted.
     */
    fun containsReference(reference: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM receipt_ids WHERE reference=? COLLATE NOCASE LIMIT 1",
        arrayOf(reference)
    ).use { it.moveToFirst() }

    fun verificationUsed(key: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM verification_receipts WHERE receipt_key=? LIMIT 1",
        arrayOf(key)
    ).use { it.moveToFirst() }

    /**
     * The new sale gets one more than the current highest position, or 1 for an empty table, so it
     * sorts first. A reference that already exists is ignored, and the method returns false
     * without touching ranks.
     */
    fun insertOne(sale: Sale, encode: (Sale) -> JSONObject): Boolean {
        val database = writableDatabase
        val position = database.rawQuery("SELECT position FROM transactions ORDER BY position DESC LIMIT 1", null)
            .use { if (it.moveToFirst()) it.getLong(0) + 1L else 1L }
        val saved = database.insertWithOnConflict("transactions", null, ContentValues().apply {
            put("reference", sale.payment.reference)
            put("position", position)
            put("status", sale.status)
            put("payload", encode(sale).toString())
        }, SQLiteDatabase.CONFLICT_IGNORE) != -1L
        if (saved) ranks[sale.payment.reference] = position
        return saved
    }

    /**
     * The update applies only if the stored status still equals old.status, so a concurrent change
     * makes it return false. Position is left as it was, and require throws if the references
     * differ.
     */
    fun replaceOne(old: Sale, updated: Sale, encode: (Sale) -> JSONObject): Boolean {
        val started = SystemClock.elapsedRealtime()
        require(old.payment.reference == updated.payment.reference)
        val replaced = writableDatabase.update(
            "transactions",
            ContentValues().apply {
                put("status", updated.status)
                put("payload", encode(updated).toString())
            },
            "reference=? AND status=?",
            arrayOf(old.payment.reference, old.status)
        ) == 1
        UssdPerformance.observe("database_write", SystemClock.elapsedRealtime() - started)
        return replaced
    }

    /**
     * The receipt key is inserted first. A duplicate key returns false, and a failed replaceOne
     * also returns before setTransactionSuccessful, so endTransaction rolls back the receipt and
     * the key stays unused.
     */
    fun verifyOne(old: Sale, updated: Sale, key: String, encode: (Sale) -> JSONObject): Boolean {
        val database = writableDatabase
        database.beginTransaction()
        try {
            if (database.insertWithOnConflict(
                "verification_receipts",
                null,
                ContentValues().apply {
                    put("receipt_key", key)
                    put("reference", old.payment.reference)
                },
                SQLiteDatabase.CONFLICT_IGNORE
            ) == -1L) return false
            if (!replaceOne(old, updated, encode)) return false
            database.setTransactionSuccessful()
            return true
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Ranks are computed in a copy and only take effect after the commit; an exception leaves
     * ranks unchanged. The method returns true whenever it returns, and failures surface as
     * exceptions.
     */
    fun write(after: List<Sale>, before: List<Sale>, delta: TransactionDelta, encode: (Sale) -> JSONObject): Boolean {
        val database = writableDatabase
        val nextRanks = ranks.toMutableMap()
        delta.deleted.forEach(nextRanks::remove)
        val inserted = after.filterNot { it.payment.reference in nextRanks }
        // Trusted means the surviving sales keep the same relative order in after as in before.
        val trusted = after.filter { it.payment.reference in nextRanks }.map { it.payment.reference } ==
            before.filterNot { it.payment.reference in delta.deleted }.map { it.payment.reference }
        val prepend = after.take(inserted.size) == inserted && trusted
        val append = after.takeLast(inserted.size) == inserted && trusted
        val unchanged = inserted.isEmpty() && trusted
        // Existing positions are kept when new sales only extend the front or back; otherwise all are renumbered.
        if (prepend) {
            val highest = nextRanks.values.maxOrNull() ?: 0L
            // Example: ranks A=5, B=4 and after = X, Y, A, B give X=5+2-0=7 and Y=6.
            inserted.forEachIndexed { index, sale -> nextRanks[sale.payment.reference] = highest + inserted.size - index }
        } else if (append) {
            val lowest = nextRanks.values.minOrNull() ?: 0L
            // Example: ranks A=5, B=4 and after = A, B, X, Y give X=4-0-1=3 and Y=2.
            inserted.forEachIndexed { index, sale -> nextRanks[sale.payment.reference] = lowest - index - 1L }
        } else if (!unchanged) {
            // Renumbering gives after.size down to 1, so four sales get 4, 3, 2, 1.
            after.forEachIndexed { index, sale -> nextRanks[sale.payment.reference] = (after.size - index).toLong() }
        }
        database.beginTransaction()
        try {
            delta.deleted.forEach { database.delete("transactions", "reference=?", arrayOf(it)) }
            delta.changed.forEach {
                val replaced = database.insertWithOnConflict("transactions", null, ContentValues().apply {
                    put("reference", it.payment.reference)
                    // Each changed sale must be in nextRanks, otherwise getValue throws and the
                    // transaction rolls back.
                    put("position", nextRanks.getValue(it.payment.reference))
                    put("status", it.status)
                    put("payload", encode(it).toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
                check(replaced != -1L)
            }
            // Rows that already existed but got a new rank only have their position column
            // rewritten.
            after.filter { ranks.containsKey(it.payment.reference) && ranks[it.payment.reference] != nextRanks[it.payment.reference] }.forEach {
                database.update("transactions", ContentValues().apply {
                    put("position", nextRanks.getValue(it.payment.reference))
                }, "reference=?", arrayOf(it.payment.reference))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        ranks.clear()
        ranks.putAll(nextRanks)
        queuedRanks = null
        queueSnapshot = null
        return true
    }

    @Throws(IOException::class, JSONException::class)
    internal fun portalHistoryPage(query: String, cursor: JSONObject, account: String): JSONObject {
        var scanned = 0
        // The size starts at 512, which leaves room for the response envelope within the 150000
        // budget.
        var size = 512
        val arguments = mutableListOf<String>()
        val filters = mutableListOf<String>()
        val referenceId = cursor.optString("reference")
        val positionValue = if (cursor.has("position")) cursor.getLong("position") else if (referenceId.isNotBlank()) {
            readableDatabase.rawQuery("SELECT position FROM transactions WHERE reference=?", arrayOf(referenceId)).use {
                // A cursor holding only a reference needs that row to still exist to find its
                // position.
                if (!it.moveToFirst()) error("History changed. Refresh and try again.")
                it.getLong(0)
            }
        } else null
        if (positionValue != null) {
            filters.add("(position<? OR (position=? AND reference<?))")
            arguments.add(positionValue.toString())
            arguments.add(positionValue.toString())
            arguments.add(referenceId)
        }
        val search = query.trim()
        if (search.isNotEmpty()) {
            filters.add("(instr(lower(reference),lower(?))>0 OR instr(lower(payload),lower(?))>0)")
            // Letter-free searches with at least three digits are matched on their digits only.
            val term = if (search.all { !it.isLetter() } && search.count { it.isDigit() } >= 3) {
                // For example "024-555 12" becomes "02455512", matched against the reference and
                // the raw payload text.
                search.filter(Char::isDigit)
            } else {
                search
            }
            arguments.add(term)
            arguments.add(term)
        }
        val condition = if (filters.isEmpty()) "" else " WHERE ${filters.joinToString(" AND ")}"
        val transactions = JSONArray()
        var next = cursor
        var more = false
        readableDatabase.rawQuery(
            "SELECT reference,position,payload FROM transactions$condition ORDER BY position DESC,reference DESC LIMIT 1001",
            arguments.toTypedArray()
        ).use {
            while (it.moveToNext()) {
                if (scanned >= 1000 || transactions.length() >= 50) {
                    more = true
                    break
                }
                val previous = next
                scanned += 1
                // The cursor advances before any filtering, so rows skipped for account or search
                // are not scanned again on the next page.
                next = JSONObject().put("position", it.getLong(1)).put("reference", it.getString(0))
                val sale = runCatching { JSONObject(it.getString(2)) }.getOrNull() ?: continue
                // A blank account never matches, so it yields an empty page.
                if (!sale.optString("customerAccount").equals(account, ignoreCase = true) || account.isBlank()) continue
                // The SQL filter only narrows candidates; this check on the original search
                // decides the match.
                if (!RemoteHistoryPolicy.matches(search, it.getString(0), sale.optString("customerName"), sale.optString("phone"))) continue
                val row = RemoteHistoryPolicy.encode(sale)
                val estimate = RemoteHistoryPolicy.escapedSize(row.toString())
                if (size + estimate > 150000) {
                    // The row that did not fit is left for the next page by restoring the cursor
                    // to the row before it.
                    next = previous
                    more = true
                    break
                }
                size += estimate
                transactions.put(row)
            }
        }
        return JSONObject().put("transactions", transactions).put("cursor", next).put("more", more)
    }

    /**
     * Pages by reference ascending. Fetching 101 rows shows whether more exist, and 100 are
     * returned. The caller passes the last reference it received, or an empty string for the first
     * page.
     */
    internal fun customerHistoryPage(after: String): Pair<List<Pair<String, String>>, Boolean> {
        val rows = mutableListOf<Pair<String, String>>()
        readableDatabase.rawQuery(
            if (after.isEmpty()) "SELECT reference,payload FROM transactions ORDER BY reference LIMIT 101"
            else "SELECT reference,payload FROM transactions WHERE reference>? ORDER BY reference LIMIT 101",
            if (after.isEmpty()) null else arrayOf(after)
        ).use { while (it.moveToNext()) rows.add(it.getString(0) to it.getString(1)) }
        return rows.take(100) to (rows.size > 100)
    }

    /**
     * Every cache and ranks are emptied, so ranks has no entries until read runs again.
     */
    fun invalidateAfterTransfer() {
        cached = null
        referenceIndex = null
        indexOffset = 0
        queued = null
        engagements = null
        verifications = null
        maintenance = null
        queuedRanks = null
        queueSnapshot = null
        accounting = null
        remoteAccounting = null
        ranks.clear()
    }
}
