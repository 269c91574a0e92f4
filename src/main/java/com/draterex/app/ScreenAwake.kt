/*
 * Keeps an activity's keep-screen-on window flag in step with a stored preference, reapplying it
 * whenever that preference changes while attached.
 */
package com.draterex.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.WindowManager

object ScreenAwake {

    private fun preferences(c: Context) =
        c.getSharedPreferences("display_settings", Context.MODE_PRIVATE)

    fun enabled(c: Context): Boolean =
        preferences(c).getBoolean("keep_screen_awake", false)

    fun setEnabled(c: Context, value: Boolean) {
        preferences(c).edit().putBoolean("keep_screen_awake", value).apply()
    }

    private fun applyWindowFlag(activity: Activity) {
        // Window flags are changed on the UI thread, whichever thread calls this.
        activity.runOnUiThread {
            if (enabled(activity)) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Callers keep the returned function and invoke it later to unregister; it holds the only
     * local reference to the listener.
     */
    fun attach(activity: Activity): () -> Unit {
        val prefs = preferences(activity)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "keep_screen_awake") applyWindowFlag(activity)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Applied once now, since the listener fires only on later changes.
        applyWindowFlag(activity)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
