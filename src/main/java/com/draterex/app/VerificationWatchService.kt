/*
 * Foreground service that re-runs SMS recovery every 10 seconds while sales still await
 * verification, then stops itself. onCreate shows an ongoing low-importance notification and posts
 * the first tick. Each tick runs SmsInboxRecovery, and in its callback runs
 * VerificationWatch.recover and a pending check on the shared worker. The decision is then posted
 * back to the main thread.
 */
package com.draterex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class VerificationWatchService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var destroyed = false
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("verification", "Carrier verification", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 8102, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, "verification")
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Bingwa Pilot")
            .setContentText("Awaiting carrier verification").setContentIntent(open).setOngoing(true).build()
        startForeground(8102, notification)
        handler.post(tick)
    }
    /**
     * Sticky, so the platform recreates the service after killing it, and onCreate starts the loop
     * again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    private val tick = object : Runnable {
        override fun run() {
            SmsInboxRecovery.recover(this@VerificationWatchService) {
                VerificationWatch.worker.execute {
                    VerificationWatch.recover(this@VerificationWatchService)
                    val pending = SalesStore(this@VerificationWatchService)
                        .verificationCandidates().isNotEmpty()
                    handler.post {
                        // A worker result can be posted after onDestroy has cleared the queue;
                        // without this check it would restart the loop.
                        if (destroyed) return@post
                        // this is the tick Runnable, so a pending sale re-arms it for 10 seconds
                        // later.
                        if (pending) handler.postDelayed(this, 10_000) else stopSelf()
                    }
                }
            }
        }
    }
    override fun onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
