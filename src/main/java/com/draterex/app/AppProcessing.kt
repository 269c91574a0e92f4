/*
 * Keeps the app-wide run/stop switch in two preference files and answers whether processing is
 * stopped. setRunning flips both files together under SalesStore.writeLock, after releaseStopped
 * succeeds when starting, then resumes or arms the queued USSD and reschedule work.
 */
package com.draterex.app

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

object AppProcessing {
    const val STOPPED_STATUS = "Pending: app stopped"

    /**
     * Counts sales held with STOPPED_STATUS, leaving out those whose source is "Dial pad".
     */
    fun waiting(context: Context): Int = SalesStore(context).load()
        .count { it.status == STOPPED_STATUS && it.source != "Dial pad" }

    fun stopped(context: Context): Boolean {
        val ussd = context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE)
        val sms = context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE)
        // Stopped when either flag says so; enabled defaults to false, so with neither file
        // written the app counts as stopped.
        return ussd.getBoolean("stopped", false) || !sms.getBoolean("enabled", false)
    }

    fun running(context: Context): Boolean = !stopped(context)

    @SuppressLint("ApplySharedPref")
    fun setRunning(
        context: Context,
        running: Boolean,
        runWaiting: Boolean = false
    ) {
        // Only starting is blocked; stopping proceeds on a blocked device.
        if (running && AppDevice.blocked(context)) {
            Toast.makeText(
                context,
                "Connect to register this phone, or finish its transfer.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        synchronized(SalesStore.writeLock) {
            // If releasing stopped sales fails, neither flag is touched and the resume calls below
            // are skipped.
            if (running && !SalesStore(context).releaseStopped(runWaiting)) return
            // commit writes synchronously, so both files hold the new state before the lock is
            // released; stopping sets stopped and paused to true and enabled to false.
            context.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE).edit()
                .putBoolean("stopped", !running)
                .putBoolean("paused", !running)
                .commit()
            context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", running).commit()
        }
        if (running) {
            ExpressUssd.resume(context)
            AutomaticUssd.drain()
            RescheduleScheduler.resume(context)
        } else RescheduleScheduler.arm(context)
    }
}
