/*
 * Keeps USSD processing alive as a foreground service that polls once a second on the main thread.
 * Each tick takes a short wake lock, runs the health check and due reschedules, and sends stalled
 * Advanced USSD items to review. It keeps ticking while any runner is busy or queued work is due,
 * then arms the rescheduler and stops itself.
 */
package com.draterex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

class ScheduledUssdService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Not reference-counted, so the acquire in every tick collapses into one hold that a single
     * release ends.
     */
    private lateinit var lock: PowerManager.WakeLock
    /**
     * Reset on each start command, so the 15-second grace before items go to review restarts with
     * every start.
     */
    private var startedAt = 0L

    override fun onCreate() {
        super.onCreate()
        lock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "BingwaPilot:ScheduledUssd"
        ).also { it.setReferenceCounted(false) }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                "scheduled_ussd",
                "Scheduled offers",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val open = PendingIntent.getActivity(
            this,
            7002,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        startForeground(
            7001,
            Notification.Builder(this, "scheduled_ussd")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Bingwa Pilot")
                .setContentText("Processing transactions")
                .setContentIntent(open)
                .setOngoing(true)
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startedAt = System.currentTimeMillis()
        // Removing first keeps a single tick chain alive when start is called repeatedly.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_NOT_STICKY
    }

    private val tick = object : Runnable {
        override fun run() {
            // Times out after 5 seconds and each tick reacquires it, so the lock lapses soon after
            // ticking ends.
            lock.acquire(5_000)
            UssdHealthWatchdog.inspect(this@ScheduledUssdService)
            RescheduleScheduler.runDue(this@ScheduledUssdService)
            val store = SalesStore(this@ScheduledUssdService)
            val now = System.currentTimeMillis()
            val pending = store.maintenanceCandidates()
            // Example: 16 seconds after start with no accessibility service, every Advanced item
            // moves to review while Express items stay queued.
            if (AutomaticUssd.service == null && now - startedAt > 15_000) {
                pending
                    .filter { it.status == "Queued for Advanced USSD" }
                    .forEach {
                        store.transition(
                            it.payment.reference,
                            it.status,
                            "Needs review: scheduled run needs connected Accessibility assistance"
                        )
                    }
            }
            val busy = AutomaticUssd.busy || ExpressUssd.busy ||
                TokenTransfer.busy || AirtimeBalance.busy
            // Stopping waits until no runner is mid-operation; while one is busy, the tick falls
            // through and keeps polling.
            if (AppProcessing.stopped(this@ScheduledUssdService) && !busy) {
                RescheduleScheduler.arm(this@ScheduledUssdService)
                stopSelf()
                return
            }
            // Reread because the transitions above may have changed statuses; queued items are due
            // once retryDueAt is at or before now, and a zero rescheduleDueAt never counts.
            val hasDue = store.maintenanceCandidates().any {
                (it.status == "Queued for Advanced USSD" ||
                    it.status == "Queued for Express USSD") &&
                    it.retryDueAt <= now ||
                it.status == "Auto rescheduled" &&
                    it.rescheduleDueAt in 1..now
            }
            if (busy || hasDue) {
                handler.postDelayed(this, 1_000)
            } else {
                RescheduleScheduler.arm(this@ScheduledUssdService)
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Checked because the timed acquire may already have expired.
        if (lock.isHeld) lock.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
