/*
 * Decides whether mobile work has to pause because airplane mode is on or the SIM in the stored
 * slot has no usable service. While blocked, waiting shows one toast per blocked period and keeps
 * at most one retry queued on the main looper two seconds out. That retry calls
 * AutomaticUssd.drain and ExpressUssd.resume unless AppProcessing.stopped is true. noticeShown and
 * wake are reset together as soon as a check finds service again.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.Toast

object NetworkRecovery {
        private const val SIM_PREFS = "sim_routing"
        private val handler = Handler(Looper.getMainLooper())
        private var noticeShown = false
        private var wake: Runnable? = null

        fun unavailable(context: Context): Boolean {
                return NetworkRecoveryPolicy.blocked(Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0, optionalServiceState(context))
        }

        private fun optionalServiceState(context: Context): Int? {
                // Without READ_PHONE_STATE the state is null, so only airplane mode can block.
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return null
                return try {
                        val slot = context.getSharedPreferences(SIM_PREFS, Context.MODE_PRIVATE).getInt("ussd_slot", 0)
                        // No active subscription in the slot, or more than one, gives null and so
                        // does not block.
                        val active = (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager).activeSubscriptionInfoList?.singleOrNull { it.simSlotIndex == slot }
                        active?.let { (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).createForSubscriptionId(it.subscriptionId).serviceState?.state }
                } catch (_: SecurityException) {
                        null
                } catch (_: UnsupportedOperationException) {
                        null
                } catch (_: RuntimeException) {
                        null
                }
        }

        fun waiting(context: Context): Boolean {
                // Read again here only to choose the toast text.
                val airplane = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
                val blocked = unavailable(context)
                if (!blocked) {
                        noticeShown = false
                        wake?.let { handler.removeCallbacks(it) }
                        wake = null
                        return false
                }
                if (!noticeShown) {
                        Toast.makeText(context, if (airplane) "Turn off flight mode" else "Waiting for mobile network", Toast.LENGTH_LONG).show()
                        noticeShown = true
                }
                if (wake == null) {
                        // The application context is captured so the delayed Runnable does not
                        // hold the caller's context.
                        val app = context.applicationContext
                        val pending = Runnable {
                                // Cleared first so that a waiting call made after this point can
                                // queue a new retry.
                                wake = null
                                if (!AppProcessing.stopped(app)) {
                                        AutomaticUssd.drain()
                                        ExpressUssd.resume(app)
                                }
                        }
                        wake = pending
                        handler.postDelayed(pending, 2_000L)
                }
                return true
        }
}
