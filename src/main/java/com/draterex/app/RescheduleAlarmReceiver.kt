/*
 * Handles device boot, app replacement and reschedule alarm broadcasts. Boot or replacement
 * restarts the watch, recovery, remote access and inbox pieces. An alarm starts
 * ScheduledUssdService, and any other action re-arms the alarm through RescheduleScheduler.
 */
package com.draterex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RescheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) {
            VerificationWatch.ensure(context)
            SmsInboxRecovery.schedule(context)
            RemoteAccess.start(context)
            RelayInbox.ensure(context)
        }
        // Boot and replacement broadcasts also reach this check, and unless isAlarm accepts them,
        // they take the arm branch.
        if (RescheduleScheduler.isAlarm(intent.action)) {
            // startForegroundService can throw when the system refuses a background start. The
            // failure is caught and the work goes to RescheduleScheduler.resume instead.
            runCatching {
                context.startForegroundService(
                    Intent(context, ScheduledUssdService::class.java)
                )
            }.onFailure { RescheduleScheduler.resume(context) }
        } else {
            RescheduleScheduler.arm(context)
        }
    }
}
