/*
 * Keeps a single wake-up pending for the earliest due sale, and when it fires it moves due
 * rescheduled sales into a USSD queue. arm scans the store's maintenance candidates for the
 * smallest due time, cancels any earlier alarm and main-thread callback, then sets an exact alarm
 * or falls back to posting wake. runDue expires engagements, then moves or fails due "Auto
 * rescheduled" sales before restarting the runners. Both methods wait on SalesStore.whenReady when
 * the store is not ready, and appContext is shared with wake.
 */
package com.draterex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

object RescheduleScheduler {
    private const val ALARM_ACTION = "com.draterex.app.RUN_SCHEDULED_USSD"
    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    /**
     * Only the handler fallback posts this; it runs due work and then re-arms, and it does nothing
     * until resume or arm has stored a context.
     */
    private val wake = Runnable {
        val context = appContext
        if (context != null) {
            runDue(context)
            arm(context)
        }
    }

    /**
     * Exact alarms are always allowed below Android 12; from Android 12 on the AlarmManager
     * decides.
     */
    fun exactAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .canScheduleExactAlarms()

    fun requestPermission(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // A failure to start the settings screen is swallowed, and the new-task flag is needed
        // because the context may not be an Activity.
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun resume(context: Context) {
        appContext = context.applicationContext
        SalesStore.whenReady(context) {
            val app = context.applicationContext
            runDue(app)
            arm(app)
        }
    }

    fun arm(context: Context) {
        if (!SalesStore.ready(context)) {
            SalesStore.whenReady(context) { arm(context) }
            return
        }
        appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val stopped = AppProcessing.stopped(context)
        val nextDue = SalesStore(context).maintenanceCandidates().mapNotNull {
            when {
                // Engagement expiry is still scheduled when processing is stopped, because runDue
                // expires engagements before it checks the stopped flag. A queued sale counts only
                // while its retryDueAt is in the future.
                it.status == "Engage customer" && it.engagementExpiresAt > 0 -> it.engagementExpiresAt
                stopped -> null
                it.status == "Auto rescheduled" && it.rescheduleDueAt > 0 -> it.rescheduleDueAt
                (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD") &&
                    it.retryDueAt > now -> it.retryDueAt
                else -> null
            }
        }.minOrNull()
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val operation = PendingIntent.getBroadcast(
            context,
            7001,
            Intent(context, RescheduleAlarmReceiver::class.java).setAction(ALARM_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Both the alarm and the callback are cancelled first, so at most one wake-up is pending;
        // when nothing is due, none is left.
        handler.removeCallbacks(wake)
        alarm.cancel(operation)
        if (nextDue == null) return
        // A past due time such as now - 5000 fires at now + 1000.
        val trigger = nextDue.coerceAtLeast(now + 1000)
        var armed = false
        // A thrown exception leaves armed false, so the handler fallback is used.
        if (exactAllowed(context)) armed = runCatching {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, operation)
        }.isSuccess
        // Fall back to an in-process timer when an exact alarm can't be set
        if (!armed) handler.postDelayed(wake, trigger - now)
    }

    fun runDue(context: Context) {
        if (!SalesStore.ready(context)) {
            SalesStore.whenReady(context) { runDue(context) }
            return
        }
        // Engagements expire even when processing is stopped or a runner is busy.
        CustomerEngagement.expire(context)
        if (AppProcessing.stopped(context)) return
        // While any runner is busy, due sales stay "Auto rescheduled" for a later run.
        if (AutomaticUssd.busy || ExpressUssd.busy || TokenTransfer.busy || AirtimeBalance.busy) return
        val now = System.currentTimeMillis()
        val store = SalesStore(context)
        val advanced = context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE)
            .getBoolean("advanced", false)
        store.recoverInterruptedQueue(advanced)
        val rules = RuleStore(context).load()
        store.maintenanceCandidates().filter {
            // A due time of 0 means unset; future times wait for a later run.
            it.status == "Auto rescheduled" && it.rescheduleDueAt in 1..now
        }.forEach { sale ->
            // A sale is only re-run when exactly one rule matches it
            val eligible = rules.filter { ReschedulePolicy.canRun(sale, it) }
            // With zero or several matching rules, the sale is failed and its carrier response is
            // kept.
            if (eligible.size != 1) {
                store.completeUssd(sale.payment.reference, "Auto rescheduled",
                    "Failed", sale.carrierResponse)
            } else {
                store.claimReschedule(
                    sale.payment.reference,
                    if (advanced) "Queued for Advanced USSD" else "Queued for Express USSD",
                    now
                )
            }
        }
        // Restarts the runners so newly queued sales are picked up.
        ExpressUssd.resume(context)
        AutomaticUssd.drain()
    }

    fun isAlarm(action: String?): Boolean = action == ALARM_ACTION
}
