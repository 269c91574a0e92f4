/*
 * Keeps the web-portal loops running in the foreground while RemoteConnectionPolicy allows it.
 * ensure starts or stops the service from that same eligibility check. onStartCommand checks again
 * and launches the six loops at most once per running set. A network callback reports every
 * network gain or loss to RemoteAccess, and one loop checks eligibility again after each network
 * change and stops the service when it no longer holds. onDestroy unregisters the callback and
 * cancels the scope, which ends every loop.
 */
package com.draterex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the web-portal loops alive while RemoteConnectionPolicy.eligible
 * holds: snapshot sync, customer upload, device check, preference watch and history queries.
 */
class RemoteConnectionService : Service() {
    /**
     * Lives as long as the service; SupervisorJob keeps the scope usable after a launched job
     * fails, so a later start can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { RemoteAccess.networkChanged() }
        override fun onLost(n: Network) { RemoteAccess.networkChanged() }
    }

    override fun onCreate() {
        super.onCreate()
        // Wrapped, so a failed registration does not stop the service from being created;
        // unregistering is wrapped the same way.
        runCatching {
            getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
                NetworkRequest.Builder().build(), network
            )
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("remote_access", "Web portal", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 7034, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Called in onCreate, once per service instance and before any loop starts, as Android
        // expects after startForegroundService.
        startForeground(7033, Notification.Builder(this, "remote_access")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Bingwa Pilot")
            .setContentText("Web portal connection active")
            .setOngoing(true)
            .setContentIntent(open)
            .build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Not sticky, so the system does not recreate a service that should not run.
        if (!eligible(this)) { stopSelf(); return START_NOT_STICKY }
        // A repeated start while the loops run does not launch a second set.
        if (job?.isActive == true) return START_STICKY
        val c = this
        job = scope.launch {
            launch { remoteAccessSnapshotLoop(c) }
            launch { remoteAccessUploadLoop(c) }
            launch { remoteAccessDeviceCheckLoop(c) }
            launch { watchRemoteAccess(c) }
            launch { runRemoteHistory(c) }
            // stopSelf leads to onDestroy, whose scope cancel also ends this loop.
            launch { while (true) { remoteAccessNetworkChangeWait(); if (!eligible(c)) stopSelf() } }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(network) }
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The remote-access account must equal the signed-in email. After signing in with a
         * different email, the second argument is false.
         */
        private fun eligible(c: Context) = RemoteConnectionPolicy.eligible(
            RemoteAccess.prefs(c).getBoolean("enabled", false),
            RemoteAccess.prefs(c).getString("account", "") == AccountSession.email(c),
            AccountSession.signedIn(c),
            AppDevice.blocked(c),
        )

        fun ensure(c: Context) {
            val intent = Intent(c, RemoteConnectionService::class.java)
            // Wrapped, since Android can refuse to start a foreground service while the app is in
            // the background.
            if (eligible(c)) runCatching { c.startForegroundService(intent) }
            else c.stopService(intent)
        }

        fun online(c: Context): Boolean = RelayInbox.online(c)
    }
}
