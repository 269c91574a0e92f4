/*
 * Runs a foreground service that keeps three coroutine loops alive while RelayInbox.eligible
 * holds. The first calls RelayInbox.syncDeletes every 30 seconds when online. The second renews a
 * wake lock and Wi-Fi lock and calls LanInbox.maintain every 20 seconds. The third repeatedly
 * calls syncCode then receive and writes the outcome to "lastResult". Each loop calls stopSelf
 * when it ends. onDestroy cancels the scope and, under localGuard, stops LanInbox and releases the
 * locks, while RelayRecovery is rescheduled on task removal and destroy.
 */
package com.draterex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RelayInboxService: Service() {
  /**
   * SupervisorJob keeps a failure in one loop from cancelling the other two.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var job: Job? = null
  private var localJob: Job? = null
  private var deleteJob: Job? = null
  /**
   * localGuard and destroyed make a maintenance pass and teardown mutually exclusive, so no pass
   * can reacquire locks after onDestroy released them.
   */
  private val localGuard = Any()
  private lateinit var lease: PowerManager.WakeLock
  private var wifiLease: WifiManager.WifiLock? = null
  private var destroyed = false
  /**
   * Any lost network matching the empty NetworkRequest is reported to LanInbox.connectionLost.
   */
  private val network = object: ConnectivityManager.NetworkCallback() {
    override fun onLost(n: Network) { LanInbox.connectionLost() }
  }

  override fun onCreate() {
    super.onCreate()
    // Registration failure is ignored; the service then runs without loss notifications.
    runCatching {
      getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
        NetworkRequest.Builder().build(), network
      )
    }
    val m = getSystemService(NotificationManager::class.java)
    m.createNotificationChannel(
      NotificationChannel("relay_inbox", "Pilot Relay connection",
      NotificationManager.IMPORTANCE_LOW))
    val open = PendingIntent.getActivity(this, 7032,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE)
    // The channel above must exist before this notification is posted.
    startForeground(7031, Notification.Builder(this, "relay_inbox")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Pilot Connect")
      .setContentText("Receiving relayed payments")
      .setOngoing(true)
      .setContentIntent(open)
      .build())
    // Non-reference-counted, so each acquire(60_000) per pass only refreshes the timeout and one
    // release frees it.
    lease = getSystemService(PowerManager::class.java).newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK, "BingwaPilot:RelayInbox"
    ).apply { setReferenceCounted(false) }
    // Null when WifiManager is unavailable, hence safe calls wherever it is used.
    wifiLease = applicationContext.getSystemService(WifiManager::class.java)
      ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BingwaPilot:RelayLAN")
      ?.apply { setReferenceCounted(false) }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An ineligible start stops at once and is not recreated by the system.
    if (!RelayInbox.eligible(this)) { stopSelf(); return START_NOT_STICKY }
    markStarted()
    RelayRecovery.schedule(this)
    LanInbox.start(this)
    // Each loop is relaunched only when its Job is null or finished, so repeated start commands
    // never run duplicates.
    if (deleteJob?.isActive != true) deleteJob = scope.launch {
      while (isActive && RelayInbox.eligible(this@RelayInboxService)) {
        if (RelayInbox.online(this@RelayInboxService))
          runCatching { RelayInbox.syncDeletes(this@RelayInboxService) }
        delay(30_000)
      }
    }
    // Keeps the device and Wi-Fi awake while the LAN inbox is maintained
    if (localJob?.isActive != true) localJob = scope.launch {
      while (isActive && RelayInbox.eligible(this@RelayInboxService)) {
        val ready = synchronized(localGuard) {
          if (destroyed) false else {
            // With a 60 s timeout renewed every 20 s, a stalled loop lets the wake lock lapse
            // about 60 s after its last pass; the Wi-Fi lock is acquired only when not already
            // held.
            lease.acquire(60_000); runCatching { wifiLease?.takeUnless { it.isHeld }?.acquire() }
            runCatching { LanInbox.maintain(this@RelayInboxService) }; true
          }
        }
        // destroyed means onDestroy has run, so the loop exits rather than reacquiring locks.
        if (!ready) break
        delay(20_000)
      }
      stopSelf()
    }
    if (job?.isActive == true) return START_STICKY
    job = scope.launch {
      while (isActive && RelayInbox.eligible(this@RelayInboxService)) {
        // While offline, the loop polls every 1.5 s without touching "lastResult".
        if (!RelayInbox.online(this@RelayInboxService)) { delay(1_500); continue }
        try {
          RelayInbox.syncCode(this@RelayInboxService)
          RelayInbox.receive(this@RelayInboxService)
          RelayInbox.prefs(this@RelayInboxService).edit().putString("lastResult", "Connected").apply()
        } catch (e: Throwable) {
          // On failure the stored result is the message, or the exception's class name when the
          // message is null, then it backs off 5 s.
          RelayInbox.prefs(this@RelayInboxService).edit().putString("lastResult", e.message ?: e.javaClass.simpleName).apply()
          delay(5_000)
        }
      }
      stopSelf()
    }
    return START_STICKY
  }

  /**
   * Records the start time and clears any earlier "startError".
   */
  private fun markStarted() {
    RelayInbox.prefs(this).edit()
      .putLong("serviceStartedAt", System.currentTimeMillis()).remove("startError").apply()
  }

  override fun onTaskRemoved(root: Intent?) {
    // true adds the one-shot recovery job, so the service can be restarted about a second after
    // the task is removed.
    RelayRecovery.schedule(this, true)
    super.onTaskRemoved(root)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(network) }
    RelayRecovery.schedule(this, true)
    scope.cancel()
    synchronized(localGuard) {
      // Runs only after any in-progress maintain pass has released the guard.
      destroyed = true; LanInbox.stop(this)
      if (lease.isHeld) lease.release()
      runCatching { wifiLease?.takeIf { it.isHeld }?.release() }
    }
    super.onDestroy()
  }
}
