/*
 * Matches carrier confirmation SMS to sales awaiting verification and keeps recovery running until
 * none are left. receive hands one message to SalesStore and, on a match, wakes both USSD flows on
 * the main thread. recover replays inbox messages through receive, resuming from a position saved
 * in preferences. ensure runs recover on the single-thread worker, then schedules the periodic job
 * and starts the foreground service. The ensuring and ensureAgain flags merge overlapping ensure
 * calls into at most one extra pass.
 */
package com.draterex.app

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object VerificationWatch {
    /**
     * Reports 1 while an ensure pass is queued or running, otherwise 0.
     */
    internal fun pendingEnsure(): Int = if (ensuring.get()) 1 else 0
    private val ensuring = AtomicBoolean(false)
    /**
     * Every ensure call sets this and each pass clears it when it starts, so a request that
     * arrives mid-pass leaves it set and triggers one more pass.
     */
    private val ensureAgain = AtomicBoolean(false)
    val worker: ExecutorService = Executors.newSingleThreadExecutor()

    fun receive(
        c: Context,
        sender: String,
        body: String,
        sentAt: Long,
        slot: Int? = null,
        arrivedAt: Long = sentAt
    ): Boolean {
        // The callback receives the matched sale id and posts to the main looper, so both USSD
        // flows are told and drained on the UI thread.
        val verified = SalesStore(c).verifySms(sender, body, sentAt, slot, arrivedAt) { saleId ->
                Handler(Looper.getMainLooper()).post {
                    AutomaticUssd.resolvedBySms(saleId)
                    ExpressUssd.resolvedBySms(saleId)
                    AutomaticUssd.drain()
                    ExpressUssd.drain()
                }
            }
        // Records the outcome whether or not a match was found; apply writes asynchronously.
        c.getSharedPreferences("verification_capture", Context.MODE_PRIVATE).edit()
            .putLong("lastReceivedAt", arrivedAt)
            .putString("lastResult", if (verified) "Verified" else "No unique unused confirmation match")
            .apply()
        return verified
    }

    fun recover(c: Context) {
        if (c.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return
        // Scanning starts at the earliest verification start time among waiting sales; with no
        // sale waiting there is nothing to match, so the method returns.
        val oldestWaiting = SalesStore(c).verificationCandidates(true)
            .minOfOrNull { it.verificationStartedAt } ?: return
        val prefs = c.getSharedPreferences("verification_capture", Context.MODE_PRIVATE)
        val currentVersion = 3
        // Resume after the last scanned message only while the normalization version and floor are unchanged.
        var resumeAfter = if (prefs.getInt("phoneNormalizationVersion", 0) >= currentVersion &&
            prefs.getLong("scanFloor", 0L) == oldestWaiting) prefs.getLong("scanAfter", 0L) else 0L
        runCatching {
            c.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                    Telephony.Sms.SUBSCRIPTION_ID, Telephony.Sms.DATE,
                    Telephony.Sms.DATE_SENT),
                "${Telephony.Sms._ID}>? AND ${Telephony.Sms.DATE}>=? AND " +
                    "${Telephony.Sms.ADDRESS}=? COLLATE NOCASE",
                arrayOf(resumeAfter.toString(), oldestWaiting.toString(), "Safaricom"),
                "${Telephony.Sms._ID} ASC"
            )?.use { cursor ->
                var scanned = 0
                // At most 100 messages are handled per pass, lowest id first, and the saved id
                // lets the next pass continue where this one stopped.
                while (scanned < 100 && cursor.moveToNext()) {
                    val subscription = cursor.getInt(3)
                    // Looks up the SIM slot for the subscription id; any failure or negative slot
                    // becomes null, so receive gets no slot.
                    val simSlot = runCatching {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            SubscriptionManager.getSlotIndex(subscription)
                        else c.getSystemService(SubscriptionManager::class.java)
                            .activeSubscriptionInfoList
                            ?.firstOrNull { it.subscriptionId == subscription }
                            ?.simSlotIndex ?: -1
                    }.getOrDefault(-1).takeIf { it >= 0 }
                    val arrivedAt = cursor.getLong(4)
                    // DATE_SENT can be 0, and then the arrival time is used: sent 0 and date 1700
                    // gives sentAt 1700.
                    val sentAt = cursor.getLong(5).takeIf { it > 0 } ?: arrivedAt
                    receive(c, cursor.getString(1).orEmpty(), cursor.getString(2).orEmpty(),
                        sentAt, simSlot, arrivedAt)
                    // Progress is only saved by the commit below, so if anything throws first, the
                    // next pass rescans from the previously saved id.
                    resumeAfter = cursor.getLong(0)
                    scanned++
                }
            }
            // check turns a failed synchronous commit into an exception that the failure branch
            // records; a successful commit clears any earlier error.
            check(prefs.edit().putInt("phoneNormalizationVersion", currentVersion)
                .putLong("scanFloor", oldestWaiting).putLong("scanAfter", resumeAfter)
                .remove("recoveryError").commit())
        }.onFailure {
            prefs.edit().putString("recoveryError", it.javaClass.simpleName).apply()
        }
    }

    fun ensure(context: Context) {
        val c = context.applicationContext
        // The flag is set before the claim, so if another pass already holds ensuring, that pass
        // sees ensureAgain and runs once more.
        ensureAgain.set(true)
        if (!ensuring.compareAndSet(false, true)) return
        worker.execute {
            ensureAgain.set(false)
            try {
                if (SalesStore(c).verificationCandidates(true).isNotEmpty()) {
                    recover(c)
                    val scheduler = c.getSystemService(JobScheduler::class.java)
                    // Job 8101 is scheduled only when it is absent, so repeated passes never
                    // replace the existing persisted 15-minute periodic job.
                    if (scheduler.getPendingJob(8101) == null) scheduler.schedule(
                        JobInfo.Builder(8101, ComponentName(c, VerificationRecoveryJob::class.java))
                            .setPeriodic(15 * 60 * 1000L).setPersisted(true).build())
                    if (SalesStore(c).hasPendingVerification()) {
                        // Started only while some sale is still pending; if the platform refuses
                        // the start, the error is swallowed.
                        runCatching { c.startForegroundService(
                            Intent(c, VerificationWatchService::class.java)) }
                    }
                }
            } finally {
                ensuring.set(false)
                // The claim is released before re-entering, so the nested ensure can take it and
                // queue a fresh pass.
                if (ensureAgain.get()) ensure(c)
            }
        }
    }
}
