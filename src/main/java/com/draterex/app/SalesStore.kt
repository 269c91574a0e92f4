/*
 * Keeps the sales history in a shared TransactionDatabase and moves each sale through its USSD,
 * retry, reschedule and verification statuses. Reads go through load(), which on first use builds
 * a cached HistorySnapshot and derived views: accounting for two zones, maintenance, queue,
 * engagement and verification maps. Later calls reuse those views. Writes either replace the whole
 * list through save() or change one record through updateOne(), which first checks the expected
 * status. Both then patch the cache, views and accounting and bump the "revision" preference,
 * which observe() listens for. Every write path holds the companion writeLock.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Each instance reads and writes through the TransactionDatabase returned for the application
 * context, and all instances lock on the same companion writeLock.
 */
class SalesStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The "sales" preferences hold the "revision" counter that observe() watches; the "records"
     * key is read only to move older data into the database.
     */
    private val preferences = context.getSharedPreferences("sales", Context.MODE_PRIVATE)
    private val database = TransactionDatabase.get(appContext)
    /**
     * The fast path reads the cache without locking. On a miss the cache is checked again under
     * writeLock, so only one thread builds it. The snapshot is stored last, so if anything earlier
     * throws, cached stays null and the next call retries the whole build.
     */
    fun load(): List<Sale> = database.cached ?: synchronized(writeLock) {
        database.cached ?: run {
            // This is the legacy JSON list from preferences, or "[]" when absent; database.read
            // receives it together with decode, which turns each object into a Sale.
            val fallback = preferences.getString("records", "[]").orEmpty()
            val loaded = database.read(fallback, ::decode)
            // Positions from any earlier index do not fit the freshly read list, so find() must
            // rebuild the index.
            database.referenceIndex = null
            database.indexOffset = 0
            // Records kept in preferences by older versions are backed up once and then dropped
            preferences.getString("records", null)?.let { legacy ->
                val backup = File(appContext.filesDir, "transactions-before-database.json")
                // The backup is written only if none exists, so a repeated migration never
                // overwrites the first copy of the legacy data.
                if (!backup.exists()) backup.writeText(legacy)
                // commit() is synchronous. If it reports failure, check throws and load fails
                // before anything is cached, so the migration is tried again on the next load.
                check(preferences.edit().remove("records").commit())
            }
            // Accounting in the device zone; accounting() rebuilds it if the device zone later
            // differs.
            database.accounting = HistoryAccounting.from(loaded, ZoneId.systemDefault())
            val remoteZone = ZoneId.of("Africa/Nairobi")
            // When the device already uses the Africa/Nairobi zone, the same object serves both
            // views instead of computing the history twice.
            database.remoteAccounting = database.accounting!!.takeIf { it.zone == remoteZone }
                ?: HistoryAccounting.from(loaded, remoteZone)
            // Sales that need maintenance, keyed by reference; with associateBy, a later sale with
            // the same reference replaces an earlier one.
            database.maintenance = loaded.filter { MaintenanceCandidates.includes(it) }
                .associateBy { it.payment.reference }.toMutableMap()
            HistorySnapshot.from(loaded).also { database.cached = it }
        }
    }

    /**
     * The filtered map of both queued statuses is built only while database.queued is null;
     * otherwise the existing map is used as is, and queuedOrder() decides the returned order.
     */
    internal fun loadQueued(): List<Sale> = synchronized(writeLock) {
        if (database.queued == null) {
            database.queued = load()
                .filter { it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD" }
                .associateBy { it.payment.reference }
                .toMutableMap()
        }
        database.queuedOrder()
    }

    /**
     * Turns one stored JSON object into a Sale. reference, amountMinor, phone and status are read
     * with get*, so a record missing any of them throws JSONException; every other field falls
     * back to a default. ussd is null when the key is absent or JSON null. offerRetryCount
     * defaults to retryCount, so a record with retryCount 3 and no offerRetryCount decodes with 3
     * for both. Each retryAttempts count is clamped to 0..100; for example, 250 becomes 100.
     */
    private fun decode(item: JSONObject) =
        Sale(ParsedPayment(
            item.getString("reference"), item.getLong("amountMinor"),
            item.getString("phone"), item.optString("customerName", "")
            ), item.takeUnless { it.isNull("ussd") }?.getString("ussd"),
            item.getString("status"), item.optLong("recordedAt", 0),
            item.optLong("costMinor", 0), item.optLong("commissionMinor", 0),
            item.optLong("fulfilledAt", 0), item.optString("source", "Pasted message"),
            item.optString("carrierResponse", ""), item.optString("offerName", ""),
            item.optString("paymentMessage", ""), item.optString("offerId", ""),
            item.optBoolean("fallbackAttempted", false),
            item.optString("fallbackResponse", ""),
            item.optInt("retryCount", 0), item.optLong("retryDueAt", 0),
            item.optString("retryHistory", ""),
            item.optInt("offerRetryCount", item.optInt("retryCount", 0)),
            item.optString("retryKind", ""),
            item.optLong("rescheduleDueAt", 0),
            item.optInt("rescheduleCount", 0),
            item.optString("rescheduleHistory", ""),
            item.optBoolean("resumePriority", false),
            item.optString("engagementPhone", ""),
            item.optString("engagementState", ""),
            item.optLong("engagementExpiresAt", 0),
            item.optInt("engagementCount", 0),
            item.optString("engagementHistory", ""),
            item.optBoolean("customerScheduled", false),
            item.optBoolean("remotePriority", false),
            item.optBoolean("accessRescheduled", false),
            item.optLong("topupMinor", 0),
            item.optLong("topupStartedAt", 0),
            item.optString("topupParent", ""),
            item.optString("verificationTemplate", ""),
            item.optLong("verificationStartedAt", 0),
            item.optString("verificationMessage", ""),
            item.optInt("verificationSlot", -1),
            item.optJSONObject("retryAttempts")?.let { attempts ->
                attempts.keys().asSequence()
                    .associateWith { attempts.optInt(it, 0).coerceIn(0, 100) }
            } ?: emptyMap(), item.optString("customerAccount", ""),
            item.optString("disabledAlternativeId", ""),
            item.optLong("disabledAlternativeAmount", 0),
            item.optString("disabledAlternativeName", ""),
            item.optString("disabledAlternativeTemplate", ""),
            item.optString("sitelinkVersion", ""),
            item.optString("accessAlternativeFromName", ""),
            item.optLong("verificationSmsAt", 0),
            item.optString("carrierSmsHistory", ""),
            item.optBoolean("verificationAmbiguous", false)
        )

    /**
     * Writes each Sale field under the key decode reads, so a round trip keeps the values. A null
     * ussd is stored as JSONObject.NULL so that decode turns it back into null rather than a
     * string.
     */
    private fun encode(sale: Sale) = JSONObject()
        .put("reference", sale.payment.reference)
        .put("amountMinor", sale.payment.amountMinor)
        .put("phone", sale.payment.phone)
        .put("customerName", sale.payment.customerName)
        .put("ussd", sale.ussd ?: JSONObject.NULL)
        .put("status", sale.status).put("recordedAt", sale.recordedAt)
        .put("costMinor", sale.costMinor)
        .put("commissionMinor", sale.commissionMinor)
        .put("fulfilledAt", sale.fulfilledAt)
        .put("source", sale.source)
        .put("carrierResponse", sale.carrierResponse)
        .put("offerName", sale.offerName)
        .put("paymentMessage", sale.paymentMessage)
        .put("offerId", sale.offerId)
        .put("fallbackAttempted", sale.fallbackAttempted)
        .put("fallbackResponse", sale.fallbackResponse)
        .put("retryCount", sale.retryCount)
        .put("retryDueAt", sale.retryDueAt)
        .put("retryHistory", sale.retryHistory)
        .put("offerRetryCount", sale.offerRetryCount)
        .put("retryKind", sale.retryKind)
        .put("rescheduleDueAt", sale.rescheduleDueAt)
        .put("rescheduleCount", sale.rescheduleCount)
        .put("rescheduleHistory", sale.rescheduleHistory)
        .put("resumePriority", sale.resumePriority)
        .put("engagementPhone", sale.engagementPhone)
        .put("engagementState", sale.engagementState)
        .put("engagementExpiresAt", sale.engagementExpiresAt)
        .put("engagementCount", sale.engagementCount)
        .put("engagementHistory", sale.engagementHistory)
        .put("customerScheduled", sale.customerScheduled)
        .put("remotePriority", sale.remotePriority)
        .put("accessRescheduled", sale.accessRescheduled)
        .put("topupMinor", sale.topupMinor)
        .put("topupStartedAt", sale.topupStartedAt)
        .put("topupParent", sale.topupParent)
        .put("verificationTemplate", sale.verificationTemplate)
        .put("verificationStartedAt", sale.verificationStartedAt)
        .put("verificationMessage", sale.verificationMessage)
        .put("accessAlternativeFromName", sale.accessAlternativeFromName)
        .put("sitelinkVersion", sale.sitelinkVersion)
        .put("verificationSlot", sale.verificationSlot)
        .put("retryAttempts", JSONObject(sale.retryAttempts))
        .put("customerAccount", sale.customerAccount)
        .put("verificationSmsAt", sale.verificationSmsAt)
        .put("carrierSmsHistory", sale.carrierSmsHistory)
        .put("verificationAmbiguous", sale.verificationAmbiguous).apply {
            // The disabled-alternative fields are written only when an id is set; without them,
            // decode yields empty strings and 0, the same as a blank id.
            if (sale.disabledAlternativeId.isNotBlank()) {
                put("disabledAlternativeId", sale.disabledAlternativeId)
                put("disabledAlternativeAmount", sale.disabledAlternativeAmount)
                put("disabledAlternativeName", sale.disabledAlternativeName)
                put("disabledAlternativeTemplate", sale.disabledAlternativeTemplate)
            }
        }

    /**
     * Replaces the whole history with incoming and returns whether it is stored. Each sale keeps
     * the customerAccount of the stored sale with the same reference, and new references take the
     * signed-in account. For example, say stored A is owned by x, and incoming holds A owned by y
     * plus a new B, while signed in as z. Then A is written with x and B with z.
     */
    fun save(incoming: List<Sale>): Boolean = synchronized(writeLock) {
        val existing = load()
        val byReference = existing.associateBy { it.payment.reference }
        val account = AccountSession.email(appContext)
        val sales = incoming.map { sale ->
            val owner = byReference[sale.payment.reference]?.customerAccount ?: account
            if (sale.customerAccount == owner) sale else sale.copy(customerAccount = owner)
        }
        // TransactionDelta.plan yields the sales that differ and the references that vanished;
        // only these drive the queue, accounting and reply updates below.
        val delta = TransactionDelta.plan(existing, sales)
        // When there is nothing to write, this returns true without touching the database or the
        // revision, so observers are not woken.
        if (delta.changed.isEmpty() && delta.deleted.isEmpty() && existing == sales) {
            return@synchronized true
        }
        val saved = database.write(sales, existing, delta, ::encode)
        if (saved) {
            // The cache is rebuilt from the new list. Positions may have moved, so the index is
            // dropped and rebuilt by the next find().
            database.cached = HistorySnapshot.from(sales)
            database.referenceIndex = null
            database.indexOffset = 0
            database.updateQueue(delta)
            val changedReferences = delta.changed.map { it.payment.reference }.toSet()
            // Accounting needs the old version of every changed or deleted sale to take back its
            // totals before adding the new ones.
            val previous = existing.filter {
                it.payment.reference in changedReferences ||
                    it.payment.reference in delta.deleted
            }
            updateAccounting(previous, delta.changed)
            // Reply failures are swallowed, so they cannot turn a stored save into a thrown
            // exception. Replies see only changed sales, not deletions.
            runCatching {
                AutomaticReplies.onSaved(appContext, existing.filter {
                    it.payment.reference in changedReferences
                }, delta.changed)
            }
            // Bumping "revision" is what wakes observe() listeners; apply() writes it in the
            // background.
            preferences.edit().putLong(
                "revision", preferences.getLong("revision", 0) + 1
            ).apply()
        }
        saved
    }

    /**
     * Adds one new sale at the front of the history and returns a message for the user. The sale
     * may be held while processing is stopped, and it is always stamped with the signed-in
     * account. A reference already present yields the "Already recorded" message without writing.
     * recordIncoming checks for the "Payment recorded." prefix, so that wording must stay.
     */
    fun record(incoming: Sale): String = synchronized(writeLock) {
        val sale = ManualOrder.holdWhileStopped(incoming, AppProcessing.stopped(appContext)).copy(
            customerAccount = AccountSession.email(appContext)
        )
        // Loads first, so the cache and the derived views exist before the reference check and the
        // prepend.
        val existing = load()
        when {
            database.containsReference(sale.payment.reference) ->
                "Already recorded. No second sale was created."
            database.insertOne(sale, ::encode) -> {
                database.cached = HistorySnapshot.from(existing).prepended(sale)
                // Example: after find() built the index with offset 0, a sale at position 3 is
                // stored as 3. Recording a new sale sets the offset to 1 and stores the new one as
                // -1. Lookups then give 1 + -1 = 0 for the new sale and 1 + 3 = 4 for the old one,
                // matching the prepended list. When no index exists, find() builds one later from
                // scratch.
                database.referenceIndex?.let {
                    // New sales go in front, so the offset shifts every stored position by one
                    database.indexOffset = database.indexOffset + 1
                    it[sale.payment.reference] = -database.indexOffset
                }
                // A single-sale delta with no deletions feeds the new sale to the queue through
                // the same path save() uses.
                database.updateQueue(TransactionDelta(listOf(sale), emptySet()))
                updateAccounting(emptyList(), listOf(sale))
                runCatching {
                    AutomaticReplies.onSaved(appContext, emptyList(), listOf(sale))
                }
                preferences.edit().putLong(
                    "revision", preferences.getLong("revision", 0) + 1
                ).apply()
                // Saving the contact is tried last. A failure does not undo the sale; only the
                // message reports it.
                val contactSaved = runCatching {
                    CustomerPreferences.saveContact(appContext, sale)
                }
                "Payment recorded. ${sale.status}." +
                    if (contactSaved.isFailure) " Contact could not be saved." else ""
            }
            else -> "Could not save payment. Please try again."
        }
    }

    /**
     * Records a sale arriving from outside and returns its stored form with the user message. A
     * duplicate reference is returned unchanged. If CustomerEngagement.acceptTopup returns a
     * result, that result is returned as is. Otherwise the sale is held when the app is stopped,
     * or passed through DisabledOfferReplies.prepare, and then stored with record(). The JVM
     * monitor is reentrant, so the nested record() and engagementSessions() calls reuse the lock
     * already held.
     */
    internal fun recordIncoming(prepared: Sale): Pair<Sale, String> = synchronized(writeLock) {
        if (database.containsReference(prepared.payment.reference)) {
            prepared to "Already recorded. No second sale was created."
        } else when (val topup = CustomerEngagement.acceptTopup(appContext, this, prepared)) {
            null -> {
                val held = if (AppProcessing.stopped(appContext)) {
                    prepared.copy(status = "Pending: app stopped")
                } else {
                    DisabledOfferReplies.prepare(
                        appContext, prepared, engagementSessions()
                    )
                }
                val message = record(held)
                // The reschedule alarm is armed only when a disabled-offer alternative was chosen,
                // the sale waits for the customer and record() actually stored it.
                if (held.disabledAlternativeId.isNotBlank() &&
                    held.status == "Engage customer" &&
                    message.startsWith("Payment recorded.")
                ) RescheduleScheduler.arm(appContext)
                held to message
            }
            else -> topup
        }
    }

    /**
     * Engagement sessions are filtered from the history only while database.engagements is null;
     * after that the stored map is used as is.
     */
    internal fun engagementSessions() = synchronized(writeLock) {
        (database.engagements ?: load()
            .filter { it.status == "Engage customer" }
            .associateBy { it.payment.reference }
            .toMutableMap()
            .also { database.engagements = it })
            .values.toList()
    }

    /**
     * True when any sale in the watched verification map is still waiting; the map is built lazily
     * the same way as in verificationCandidates.
     */
    internal fun hasPendingVerification() = synchronized(writeLock) {
        (database.verifications ?: load()
            .filter(VerificationPolicy::observing)
            .associateBy { it.payment.reference }
            .toMutableMap()
            .also { database.verifications = it })
            .values
            .any(VerificationPolicy::waiting)
    }

    internal fun verificationCandidates(
        includeCompleted: Boolean = false
    ) = synchronized(writeLock) {
        // The watched map lives in database.verifications, so other calls see the pruning below.
        val watched = database.verifications ?: load()
            .filter(VerificationPolicy::observing)
            .associateBy { it.payment.reference }
            .toMutableMap()
            .also { database.verifications = it }
        // Drops entries that no longer need observing, so later lookups through this shared map
        // see only live candidates.
        watched.entries.removeAll { !VerificationPolicy.observing(it.value) }
        // By default only waiting sales are returned; includeCompleted also returns observed sales
        // that are no longer waiting.
        watched.values.filter {
            includeCompleted || VerificationPolicy.waiting(it)
        }
    }

    /**
     * Tries to match a carrier SMS to one watched sale and records it. It returns true only when a
     * sale was updated. A message whose sender, body and sent-time fingerprint was already used is
     * ignored. onResolved receives each reference that was held as ambiguous or newly fulfilled.
     */
    internal fun verifySms(
        sender: String,
        body: String,
        sentAt: Long,
        slot: Int? = null,
        arrivedAt: Long = sentAt,
        onResolved: ((String) -> Unit)? = null
    ): Boolean = synchronized(writeLock) {
        val fingerprint = VerificationPolicy.key(sender, body, sentAt)
        if (database.verificationUsed(fingerprint)) return@synchronized false
        // Called for its effect: it builds or prunes database.verifications, so the non-null
        // assertion on the next line holds.
        verificationCandidates()
        val watched = database.verifications!!.values.filter(VerificationPolicy::observing)
        // A missing carrier timestamp falls back to the arrival time
        val messageAt = sentAt.takeIf { it > 0 } ?: arrivedAt
        val candidates = VerificationPolicy.candidates(watched, sender, body, messageAt, slot)
        // When more than one sale could match, each waiting one is marked ambiguous through
        // updateOne, which applies only while its status is unchanged. The method then returns
        // false without calling verifyOne.
        if (candidates.size > 1) {
            candidates.filter(VerificationPolicy::waiting).forEach { sale ->
                if (updateOne(
                        sale.payment.reference, sale.status,
                        transform = VerificationPolicy::holdAmbiguous
                    )
                ) {
                    onResolved?.invoke(sale.payment.reference)
                }
            }
            return@synchronized false
        }
        // A match among waiting sales wins; otherwise an already completed sale may take the SMS
        // as an extra confirmation.
        val matched = VerificationPolicy.select(
            watched, sender, body, messageAt, slot
        )
        val selected = matched ?: VerificationPolicy.selectCompleted(
            watched, sender, body, messageAt, slot
        ) ?: return@synchronized false
        // The watched map can hold an older copy of the sale. If the stored sale differs in any
        // field, the SMS is not applied.
        if (find(selected.payment.reference) != selected) {
            return@synchronized false
        }
        val automatic = selected.status in setOf(
            "Advanced USSD started", "Express USSD started"
        )
        // A fulfilled sale, or an automatic run that already saved a success, only gets the SMS
        // added by additionalSms. Any other sale is marked verified with the current time.
        val updated = if (
            selected.status == "Fulfilled" ||
            automatic && VerificationPolicy.hasSavedSuccess(selected)
        ) {
            VerificationPolicy.additionalSms(
                selected, body, messageAt
            )
        } else VerificationPolicy.verified(
            selected, body, System.currentTimeMillis(),
            messageAt, automatic
        )
        // verifyOne gets the old and new records and the fingerprint. If it returns false, nothing
        // below runs and the cache keeps the old sale.
        if (!database.verifyOne(selected, updated, fingerprint, ::encode)) {
            return@synchronized false
        }
        // find() above built the reference index, so the assertion holds; the stored position plus
        // the offset gives the list position to replace.
        database.cached = HistorySnapshot.from(load()).replaced(
            database.referenceIndex!!.getValue(selected.payment.reference) +
                database.indexOffset, updated
        )
        database.updateQueue(TransactionDelta(listOf(updated), emptySet()))
        updateAccounting(listOf(selected), listOf(updated))
        // Replies and the recent-run marker fire only on the move into Fulfilled, not for an extra
        // SMS on a sale that was already fulfilled.
        if (
            selected.status != "Fulfilled" && updated.status == "Fulfilled"
        ) {
            runCatching {
                AutomaticReplies.onSaved(appContext, listOf(selected), listOf(updated))
            }
            latestRun = RecentRun(
                selected.payment.reference, (latestRun?.revision ?: 0) + 1
            )
        }
        preferences.edit().putLong(
            "revision", preferences.getLong("revision", 0) + 1
        ).apply()
        if (
            selected.status != "Fulfilled" &&
            updated.status == "Fulfilled"
        ) {
            // Callers are told after the revision bump, so anything they trigger reads the updated
            // cache.
            onResolved?.invoke(selected.payment.reference)
        }
        true
    }

    /**
     * Recovers sales left in a started USSD state with no live session and returns how many
     * changed. It must run on the main thread; elsewhere, check throws IllegalStateException.
     */
    internal fun recoverOrphanedStarted(): Int = synchronized(writeLock) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val activeAdvanced = AutomaticUssd.activeReference
        val activeExpress = ExpressUssd.activeReference
        val active = setOfNotNull(activeAdvanced, activeExpress)
        // Skip recovery while learning runs or another USSD session owns the line
        val idle = !(AdaptiveLearning.active ||
            (UssdSession.onEnd != null || UssdSession.steps.isNotEmpty()) &&
            activeAdvanced == null)
        var changed = 0
        // && binds tighter than ||. So recovery is skipped while learning is active, or while a
        // USSD session has an end callback or pending steps and no advanced reference is active.
        if (idle) {
            // The policy result here is only a first filter. The transform reapplies it to the
            // record read under the lock, and a record that already holds a saved success is
            // completed as Fulfilled instead.
            maintenanceCandidates().forEach { sale ->
                val updated = InterruptedUssdPolicy.recoverOrphan(sale, active, idle)
                if (updated != sale && updateOne(
                        sale.payment.reference, sale.status,
                        transform = { current ->
                            if (VerificationPolicy.hasSavedSuccess(current)) {
                                VerificationPolicy.completion(
                                    current, "Fulfilled", current.carrierResponse,
                                    System.currentTimeMillis()
                                )
                            } else InterruptedUssdPolicy.recoverOrphan(
                                current, active, idle
                            )
                        }
                    )) changed++
            }
            // Recovered sales may now wait for an SMS, so the verification watch is started once
            // for the whole batch.
            if (changed > 0) {
                VerificationWatch.ensure(appContext)
            }
        }
        changed
    }

    /**
     * Applies QueueRecovery to each maintenance sale. updateOne writes the precomputed result only
     * if the sale still has the status it had when scanned.
     */
    internal fun recoverInterruptedQueue(advanced: Boolean) {
        synchronized(writeLock) {
            maintenanceCandidates().forEach { sale ->
                val updated = QueueRecovery.recover(sale, advanced)
                if (updated != sale) {
                    updateOne(sale.payment.reference, sale.status) { updated }
                }
            }
        }
    }

    /**
     * The first load() makes sure the cache and the maintenance map built with it exist; the map
     * is filtered again only if database.maintenance is still null.
     */
    internal fun maintenanceCandidates() = synchronized(writeLock) {
        load()
        (database.maintenance ?: load()
            .filter(MaintenanceCandidates::includes)
            .associateBy { it.payment.reference }
            .toMutableMap()
            .also { database.maintenance = it })
            .values
            .toList()
    }

    /**
     * Runs every sale through StoppedOrderPolicy.release with the current rules, execution mode
     * and blocked customers, then saves the whole list. save returns true without writing when no
     * sale changed.
     */
    internal fun releaseStopped(run: Boolean): Boolean = synchronized(writeLock) {
        val rules = RuleStore(appContext).load()
        val advanced = appContext.getSharedPreferences(
            "ussd_execution", Context.MODE_PRIVATE
        ).getBoolean("advanced", false)
        val blocked = CustomerPreferences.blocked(appContext)
        save(load().map { sale ->
            StoppedOrderPolicy.release(sale, run, advanced, rules, blocked)
        })
    }

    /**
     * Looks up a sale by reference through the position index, building that index from the
     * current list when absent. An unknown reference gives null.
     */
    internal fun find(reference: String): Sale? = synchronized(writeLock) {
        val current = load()
        val index = database.referenceIndex ?: current
            .mapIndexed { position, sale -> sale.payment.reference to position }
            .toMap()
            .toMutableMap()
            .also {
                database.referenceIndex = it
                database.indexOffset = 0
            }
        // Stored positions are relative; adding indexOffset gives the real list position, as
        // record() shows.
        index[reference]?.let { current[database.indexOffset + it] }
    }

    /**
     * The single path for changing one stored sale. It returns false when the sale is missing,
     * when its status is not expectedStatus, when allow rejects it or when the write fails. A
     * caller holding a stale status therefore cannot overwrite a newer one. An unchanged result
     * returns true without writing or bumping the revision. After a write it updates the cache,
     * queue, accounting, recent-run marker and replies in that order.
     */
    private fun updateOne(
        reference: String,
        expectedStatus: String,
        allow: (Sale) -> Boolean = { true },
        transform: (Sale) -> Sale
    ): Boolean = synchronized(writeLock) {
        val old = find(reference) ?: return@synchronized false
        if (old.status != expectedStatus || !allow(old)) return@synchronized false
        val updated = transform(old)
        if (old == updated) return@synchronized true
        if (!database.replaceOne(old, updated, ::encode)) {
            return@synchronized false
        }
        // find() above always leaves referenceIndex set and holding this reference, so both the
        // assertion and getValue hold.
        val index = database.referenceIndex!!.getValue(reference) +
            database.indexOffset
        database.cached = HistorySnapshot.from(load()).replaced(index, updated)
        database.updateQueue(TransactionDelta(listOf(updated), emptySet()))
        updateAccounting(listOf(old), listOf(updated))
        // Each bump raises the revision by one, for example from 4 to 5, even for the same
        // reference, so two runs on one sale stay distinguishable.
        if (RecentTransactionsPolicy.runChanged(old, updated)) {
            latestRun = RecentRun(reference, (latestRun?.revision ?: 0) + 1)
        }
        runCatching {
            AutomaticReplies.onSaved(appContext, listOf(old), listOf(updated))
        }
        preferences.edit().putLong("revision", preferences.getLong("revision", 0) + 1)
            .apply()
        true
    }

    /**
     * Applies the change to both accounting views; a view that is null stays null until
     * accounting() builds it.
     */
    private fun updateAccounting(previous: List<Sale>, changed: List<Sale>) {
        database.accounting = database.accounting?.changed(previous, changed)
        database.remoteAccounting = database.remoteAccounting
            ?.changed(previous, changed)
    }

    /**
     * Returns accounting for the device zone or for Africa/Nairobi. A cached view is reused only
     * while its zone matches. After the device zone changes, the local view is rebuilt from the
     * history and stored.
     */
    internal fun accounting(remote: Boolean = false): HistoryAccounting = synchronized(writeLock) {
        load()
        val zone = if (remote) ZoneId.of("Africa/Nairobi") else ZoneId.systemDefault()
        val current = if (remote) database.remoteAccounting else database.accounting
        current?.takeIf { it.zone == zone }
            ?: HistoryAccounting.from(load(), zone).also {
                if (remote) database.remoteAccounting = it else database.accounting = it
            }
    }

    /**
     * Moves a sale from one status to another. Entering either started status claims a due retry
     * through RetryPolicy.claim and clears retryDueAt; any other target keeps it. For example,
     * with retryDueAt 5000 and to set to "Express USSD started", the claimed sale gets retryDueAt
     * 0. With to set to "Auto rescheduled", the 5000 is kept.
     */
    fun transition(reference: String, from: String, to: String) = updateOne(
        reference, from,
        transform = { sale ->
            val retryClaimed = sale.retryDueAt > 0 && (
                to == "Advanced USSD started" || to == "Express USSD started"
            )
            val claimed = if (retryClaimed) RetryPolicy.claim(sale) else sale
            claimed.copy(
                status = to,
                retryDueAt = sale.retryDueAt.takeUnless {
                    to == "Advanced USSD started" || to == "Express USSD started"
                } ?: 0
            )
        }
    )

    /**
     * Starts a USSD run after refreshing the sale from rule. The verification start time comes
     * from the refreshed sale before the retry claim, using the SIM slot from "sim_routing" (0
     * when unset). Schedules, the last verification message, disabled-alternative choices and the
     * ambiguity flag are reset, so the new attempt carries none of the previous one's state.
     */
    internal fun startUssd(
        reference: String, from: String, to: String, rule: BundleRule
    ) = updateOne(reference, from, transform = { current ->
        val refreshed = ManualOrder.refresh(current, rule)
        val isRetry = refreshed.retryDueAt > 0
        val claimed = if (isRetry) RetryPolicy.claim(refreshed) else refreshed
        val slot = appContext.getSharedPreferences(
            "sim_routing", Context.MODE_PRIVATE
        ).getInt("ussd_slot", 0)
        claimed.copy(
            status = to,
            retryDueAt = 0,
            rescheduleDueAt = 0,
            accessRescheduled = false,
            verificationTemplate = if (rule.verification.enabled) {
                // With verification disabled, the template is empty.
                rule.verification.template
            } else "",
            verificationStartedAt = VerificationPolicy.attemptStartedAt(
                refreshed, isRetry, System.currentTimeMillis(), slot
            ), verificationMessage = "", verificationSlot = slot,
            disabledAlternativeId = "",
            disabledAlternativeAmount = 0,
            disabledAlternativeName = "",
            disabledAlternativeTemplate = "",
            verificationSmsAt = 0,
            verificationAmbiguous = false
        )
    })

    /**
     * Stores the carrier reply, cut to 2000 characters, only when it is non-blank and the sale is
     * in one of the listed states. The status must also still equal from.
     */
    internal fun captureUssdResponse(
        reference: String, from: String, response: String
    ) = updateOne(
        reference, from, allow = {
            response.isNotBlank() && it.status in setOf(
                "Advanced USSD started", "Express USSD started", "Fulfilled",
                "Awaiting verification",
                "Needs review: Safaricom confirmation matches multiple attempts"
            )
        },
        transform = { sale -> sale.copy(carrierResponse = response.take(2000)) }
    )

    /**
     * Completes a USSD run through VerificationPolicy.completion, which may leave the sale
     * observing for an SMS. A false result is counted under "completion_update_not_saved".
     */
    fun completeUssd(
        reference: String, from: String, status: String, response: String
    ): Boolean {
        val updated = updateOne(reference, from, transform = { sale ->
            val completed = VerificationPolicy.completion(
                sale, status, response, System.currentTimeMillis()
            )
            if (VerificationPolicy.observing(completed)) {
                // This call sits inside the transform, so the watch starts before replaceOne runs,
                // even if that write then fails.
                VerificationWatch.ensure(appContext)
            }
            completed
        })
        if (!updated) {
            UssdPerformance.observe("completion_update_not_saved", 1L)
        }
        return updated
    }

    /**
     * Allowed only while RetryPolicy.confirmedQueuedSuccess holds. The retry fields are cleared before
     * completion.
     */
    internal fun completeSuccessfulRetry(reference: String, from: String) =
        updateOne(reference, from, allow = RetryPolicy::confirmedQueuedSuccess, transform = { sale ->
        VerificationPolicy.completion(
            sale.copy(retryDueAt = 0, retryKind = ""), "Fulfilled", sale.carrierResponse,
            System.currentTimeMillis()
        ).also {
            // completion may yield "Awaiting verification" instead of Fulfilled, and only then is
            // the SMS watch started.
            if (it.status == "Awaiting verification") {
                VerificationWatch.ensure(appContext)
            }
        }
    })

    /**
     * Both hours helpers hand the new state to AccessDuration; updateOne still requires the status
     * to equal from.
     */
    internal fun holdOutsideHours(reference: String, from: String) =
        updateOne(reference, from, transform = { sale ->
            AccessDuration.hold(sale)
    })

    internal fun selectAccessAlternative(
        reference: String, from: String, rule: BundleRule
    ) = updateOne(reference, from, transform = { sale ->
        AccessDuration.alternative(sale, rule)
    })

    /**
     * Switches a failed sale to the fallback offer in rule at most once: allow rejects a sale
     * already marked fallbackAttempted or ambiguous. The USSD string is the rule template with
     * "BN" replaced by the customer's phone. Retry state is reset, and the failure response is
     * kept in fallbackResponse.
     */
    internal fun startFallback(
        reference: String,
        from: String,
        response: String,
        rule: BundleRule,
        queued: String
    ) = updateOne(
        reference,
        from,
        allow = { !it.fallbackAttempted && !it.verificationAmbiguous },
        transform = { sale ->
            sale.copy(
                ussd = rule.ussdTemplate.replace("BN", sale.payment.phone),
                status = queued,
                costMinor = rule.costMinor,
                commissionMinor = rule.commissionMinor,
                fulfilledAt = 0,
                carrierResponse = "",
                offerName = rule.name,
                offerId = rule.id,
                fallbackAttempted = true,
                fallbackResponse = response.take(2000),
                retryDueAt = 0,
                offerRetryCount = 0,
                retryKind = "",
                retryAttempts = emptyMap()
            )
        }
        )

    /**
     * Queues a sale for another attempt at dueAt. The history line is numbered from the stored
     * retryCount plus one, so retryCount 2 gives "Attempt 3: ...". The history keeps only its last
     * 6000 characters, so the newest attempts survive.
     */
    internal fun startRetry(
        reference: String,
        from: String,
        response: String,
        queued: String,
        dueAt: Long,
        kind: String
    ) = updateOne(reference, from, allow = { !it.verificationAmbiguous }, transform = { sale ->
        sale.copy(
            status = queued,
            carrierResponse = response.take(2000),
            retryDueAt = dueAt,
            retryHistory = (sale.retryHistory + "\n" + "Attempt " +
                (sale.retryCount + 1) + ": " + response)
                .trim().takeLast(6000),
            retryKind = kind
        )
    })

    /**
     * Moves a sale to "Auto rescheduled" at dueAt under the offer in rule, keeping cost,
     * commission and offer data in step with that rule. accessWindow marks a reschedule caused by
     * access hours.
     */
    internal fun reschedule(
        reference: String,
        from: String,
        response: String,
        dueAt: Long,
        rule: BundleRule,
        accessWindow: Boolean = false
    ) = updateOne(reference, from, allow = { !it.verificationAmbiguous }, transform = { sale ->
        sale.copy(
            ussd = rule.ussdTemplate.replace("BN", sale.payment.phone),
            status = "Auto rescheduled",
            costMinor = rule.costMinor,
            commissionMinor = rule.commissionMinor,
            carrierResponse = response.take(2000),
            offerName = rule.name,
            offerId = rule.id,
            retryDueAt = 0,
            rescheduleDueAt = dueAt,
            rescheduleHistory = (sale.rescheduleHistory + "\n" + response)
                .trim().takeLast(6000),
            accessRescheduled = accessWindow
        )
    })

    /**
     * Claims a due reschedule. The check rescheduleDueAt in 1..now rejects unscheduled sales (0)
     * and future times: with due 1000, now 900 is refused and now 1000 is allowed. The count goes
     * up by one and retry state is reset.
     */
    internal fun claimReschedule(
        reference: String, queued: String, now: Long
    ) = updateOne(
        reference, "Auto rescheduled",
        allow = { it.rescheduleDueAt in 1..now },
        transform = { sale ->
            sale.copy(
                status = queued, retryDueAt = 0, offerRetryCount = 0, retryKind = "",
                rescheduleDueAt = if (sale.accessRescheduled) {
                    // An access-hours reschedule keeps its due time after the claim; all others
                    // clear it.
                    sale.rescheduleDueAt
                } else 0,
                rescheduleCount = sale.rescheduleCount + 1,
                retryAttempts = emptyMap()
            )
        }
    )

    /**
     * Applies a user edit (delete, success, schedule or retry) to one sale and returns whether it
     * was applied. Sales in a running USSD state are never edited, and a top-up child can only be
     * deleted.
     */
    internal fun editTransaction(
        reference: String, from: String, action: String, dueAt: Long = 0L
    ) = synchronized(writeLock) {
        if (InterruptedUssdPolicy.running(from)) return@synchronized false
        if (action != "delete" && find(reference)?.topupParent
                ?.isNotBlank() == true) return@synchronized false
        if (action == "delete") {
            if (find(reference)?.status != from) return@synchronized false
            // Deletion goes through save() with the filtered list, so the queue, accounting and
            // revision follow the usual path.
            return@synchronized save(load().filterNot { it.payment.reference == reference })
        }
        // The enabled rule whose id equals offerId is preferred. singleOrNull gives null when none
        // or several match, and then ManualOrder.matchedRule is tried, also only if enabled.
        val rule = find(reference)?.let { sale ->
            RuleStore(appContext).load().singleOrNull {
                it.enabled && it.id == sale.offerId
            } ?: ManualOrder.matchedRule(sale, RuleStore(appContext).load())
                ?.takeIf { it.enabled }
        }
        // Every action except success needs a rule, so schedule and retry can rely on rule!!
        // below.
        if (action != "success" && rule == null) return@synchronized false
        if (action == "schedule" && dueAt <= System.currentTimeMillis()) {
            return@synchronized false
        }
        if (action == "success" && from == "Fulfilled") {
            return@synchronized false
        }
        // updateOne still checks the status against from. An unknown action returns sale
        // unchanged, so updateOne reports true without writing.
        updateOne(reference, from) { sale ->
            val base = sale.copy(
                retryDueAt = 0, retryKind = "", rescheduleDueAt = 0,
                resumePriority = false, engagementState = "", engagementExpiresAt = 0
            )
            when (action) {
                "success" -> base.copy(
                    status = "Fulfilled", fulfilledAt = System.currentTimeMillis()
                )
                "schedule" -> base.copy(
                    ussd = rule!!.ussdTemplate.replace("BN", sale.payment.phone),
                    status = "Auto rescheduled", offerId = rule.id,
                    rescheduleDueAt = dueAt, customerScheduled = true
                )
                "retry" -> base.copy(
                    ussd = rule!!.ussdTemplate.replace("BN", sale.payment.phone), status = if (
                        appContext.getSharedPreferences(
                            "ussd_execution", Context.MODE_PRIVATE
                        ).getBoolean("advanced", false)
                    ) "Queued for Advanced USSD" else "Queued for Express USSD",
                    costMinor = rule.costMinor,
                    commissionMinor = rule.commissionMinor,
                    fulfilledAt = 0,
                    offerName = rule.name,
                    offerId = rule.id,
                    fallbackAttempted = false,
                    retryHistory = (sale.retryHistory + "\nManual retry requested")
                        .trim().takeLast(6000),
                    offerRetryCount = 0,
                    customerScheduled = false,
                    retryAttempts = emptyMap()
                )
                else -> sale
            }
        }
    }

    /**
     * Batch form of the edits: expected maps each reference to the status the caller saw. A sale
     * is edited only if its status still equals that entry and it is not running. delete drops it,
     * and retry requeues it when an enabled rule is found. Returns the number applied, or 0 when
     * nothing applied or the save failed; any other action applies nothing.
     */
    internal fun editTransactions(
        expected: Map<String, String>, action: String
    ) = synchronized(writeLock) {
        val rules = RuleStore(appContext).load()
        val advancedExecution = appContext.getSharedPreferences(
            "ussd_execution", Context.MODE_PRIVATE
        ).getBoolean("advanced", false)
        var applied = 0
        val updated = load().mapNotNull { sale ->
            if (
                expected[sale.payment.reference] != sale.status ||
                InterruptedUssdPolicy.running(sale.status)
            ) return@mapNotNull sale
            when (action) {
                "delete" -> {
                    applied++
                    null
                }
                else -> {
                    val rule = rules.singleOrNull {
                        it.enabled && it.id == sale.offerId
                    } ?: ManualOrder.matchedRule(sale, rules)
                        ?.takeIf { rule -> rule.enabled }
                    // Without a rule, or for an action other than retry, the sale is kept
                    // unchanged and not counted.
                    if (rule == null || action != "retry") sale else {
                        applied++
                        sale.copy(
                            ussd = rule.ussdTemplate.replace(
                                "BN", sale.payment.phone
                            ),
                            status = if (advancedExecution) {
                                "Queued for Advanced USSD"
                            } else "Queued for Express USSD",
                            costMinor = rule.costMinor,
                            commissionMinor = rule.commissionMinor,
                            fulfilledAt = 0,
                            offerName = rule.name,
                            offerId = rule.id,
                            fallbackAttempted = false,
                            retryDueAt = 0,
                            retryHistory = (
                                sale.retryHistory + "\nManual retry requested"
                                ).trim().takeLast(6000),
                            offerRetryCount = 0,
                            retryKind = "",
                            rescheduleDueAt = 0,
                            resumePriority = false,
                            engagementState = "",
                            engagementExpiresAt = 0,
                            customerScheduled = false,
                            retryAttempts = emptyMap()
                        )
                    }
                }
            }
        }
        // All edits are written by a single save() call on the whole list.
        if (applied == 0 || !save(updated)) 0 else applied
    }

    /**
     * Calls onChange on the main thread right away and after each "revision" change, and returns a
     * function that stops it. Removing the pending callback before posting folds a burst of
     * revisions into one run.
     */
    fun observe(onChange: () -> Unit): () -> Unit {
        val handler = Handler(Looper.getMainLooper())
        val notify = Runnable(onChange)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "revision") {
                handler.removeCallbacks(notify)
                handler.post(notify)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        handler.post(notify)
        // Keep the returned function: calling it unregisters the listener and drops any pending
        // call.
        return {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            handler.removeCallbacks(notify)
        }
    }

    companion object {
        @Volatile
        internal var latestRun: RecentRun? = null
        /**
         * One monitor for all instances, so stores built from different contexts still serialize
         * their writes.
         */
        val writeLock = Any()
        /**
         * A single loader thread runs history loads one at a time off the main thread.
         */
        private val loader: ExecutorService = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())
        /**
         * Owners with a whenReadyOnce call in flight; pendingReadyCount reports how many there
         * are.
         */
        private val readyOwners: ConcurrentHashMap.KeySetView<String, Boolean> =
            ConcurrentHashMap.newKeySet()

        fun ready(context: Context): Boolean =
            TransactionDatabase.get(context).cached != null

        internal fun pendingReadyCount(): Int = readyOwners.size

        // Runs the action once per owner after history has loaded, even if asked repeatedly meanwhile
        fun whenReadyOnce(context: Context, owner: String, action: () -> Unit) {
            // add returns false while the owner is already waiting, so repeated calls do nothing
            // until the first one finishes.
            if (!readyOwners.add(owner)) return
            val app = context.applicationContext
            loader.execute {
                val loaded = runCatching { SalesStore(app).load() }.isSuccess
                main.post {
                    // The owner is cleared on the main thread even when loading failed, so a later
                    // call can try again; the action runs only after a successful load.
                    readyOwners.remove(owner)
                    if (loaded) action()
                }
            }
        }

        /**
         * Always runs action on the main thread through post, never inline. When the history is
         * already cached, the post happens at once. Otherwise the history is loaded on the loader
         * thread; on failure the error is logged and the action is dropped.
         */
        fun whenReady(context: Context, action: () -> Unit) {
            if (ready(context)) {
                main.post { action() }
                return
            }
            val app = context.applicationContext
            loader.execute {
                runCatching { SalesStore(app).load() }
                    .onSuccess { main.post { action() } }
                    .onFailure { Log.e("BingwaStore", "Could not load transaction history", it) }
            }
        }
    }
}
