/*
 * Shows a full-screen "processing" message that turns the screen on and appears over the lock
 * screen, then closes itself five seconds after the timeout passed in the launching intent. It
 * registers itself with UssdRunPower when created, reports each resume and each new intent there,
 * and reports its own destruction. One main-thread handler holds the pending finish, so a new
 * intent cancels and reschedules it.
 */
package com.draterex.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Wakes the device and shows over the lock screen while a USSD run is processed.
 * Finishes itself shortly after the run timeout.
 */
class UssdWakeActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held weakly, so the shared holder does not keep a destroyed activity alive.
        UssdRunPower.activity = WeakReference(this)
        // The activity methods exist from API 27; older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(TextView(this).apply {
            text = "Bingwa Pilot\nProcessing USSD…"
            textSize = 20f
            gravity = Gravity.CENTER
        })
        // A missing extra means 40 s, and values are clamped to 10–300 s, so a 1,000 ms extra
        // becomes 10,000 ms and finish runs at 15 s.
        val timeout = intent.getLongExtra("timeout", 40_000L).coerceIn(10_000L, 300_000L)
        handler.postDelayed({ finish() }, timeout + 5_000L)
    }

    override fun onResume() {
        super.onResume()
        UssdRunPower.resumed(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setTurnScreenOn(true)
        // The new run's timeout replaces the earlier run's finish.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ finish() }, intent.getLongExtra("timeout", 40_000L).coerceIn(10_000L, 300_000L) + 5_000L)
        UssdRunPower.resumed(this)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        UssdRunPower.wakeActivityDestroyed(this)
        super.onDestroy()
    }
}
