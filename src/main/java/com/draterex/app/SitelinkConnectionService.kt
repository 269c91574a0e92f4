/*
 * Keeps a foreground service looping over Sitelink order cycles for as long as the device stays
 * eligible. The service posts an ongoing notification in onCreate, and onStartCommand starts a
 * single coroutine loop. That loop re-checks eligibility, runs one cycle and waits two seconds
 * before the next pass. onDestroy cancels the scope, which ends the loop. The companion's ensure
 * is the entry point: it starts the service if the device is eligible. Otherwise, for a signed-in
 * account, it asks the server for a catalog and records an assignment flag before checking again.
 */
package com.draterex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class SitelinkConnectionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                "sitelink_orders",
                "Sitelink shop",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val open = PendingIntent.getActivity(
            this,
            7032,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, "sitelink_orders")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Bingwa Pilot")
            .setContentText("Sitelink shop connection active")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // startForeground is called during creation so the service runs as a foreground service
        // under the channel created above.
        startForeground(7031, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands reuse the running loop instead of launching a second one.
        // START_STICKY asks the system to recreate the service if it is killed.
        if (job?.isActive == true) return START_STICKY
        job = scope.launch {
            while (true) {
                // Eligibility is checked on every pass, so losing it stops the service from inside
                // the loop.
                if (!isActive || !SitelinkOrders.eligible(this@SitelinkConnectionService)) {
                    stopSelf()
                    return@launch
                }
                try {
                    SitelinkOrders.cycle(this@SitelinkConnectionService)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Failed cycles are ignored; the next pass retries.
                }
                delay(2_000L)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun ensure(c: Context) {
            if (SitelinkOrders.eligible(c)) {
                // Any exception thrown while starting the service is dropped, and ensure returns
                // without fetching a catalog.
                runCatching {
                    c.startForegroundService(
                        Intent(c, SitelinkConnectionService::class.java),
                    )
                }
                return
            }
            if (!AccountSession.signedIn(c)) return
            // Runs on a new scope that is not tied to the service, since the service may not be
            // running yet.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    val email = AccountSession.email(c)
                    val catalog = tokenApi(
                        "/sitelink/device/catalog",
                        JSONObject(),
                        AccountSession.token(c),
                        deviceId = AppDevice.id(c),
                    )
                    // The email is compared before and after the request, so a catalog fetched for
                    // one account is never recorded after a switch to another account.
                    if (email != AccountSession.email(c)) return@runCatching
                    if (catalog.optJSONArray("offers")?.length()?.let { it > 0 } == true) {
                        // The SHA-256 hex of the email names a preferences file for each account.
                        // commit writes the flag synchronously, before ensure is called again on
                        // the main thread.
                        val hash = MessageDigest.getInstance("SHA-256")
                            .digest(email.toByteArray(Charsets.UTF_8))
                            .joinToString("") { "%02x".format(it) }
                        c.getSharedPreferences("sitelink_orders_$hash", Context.MODE_PRIVATE)
                            .edit().putBoolean("assigned", true).commit()
                        withContext(Dispatchers.Main) { ensure(c) }
                    }
                }
            }
        }
    }
}
