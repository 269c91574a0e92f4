/*
 * Lets a Compose disposable effect detach one listener from two SharedPreferences instances when
 * the effect ends.
 */
package com.draterex.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

// Unregisters the shared listener from both preference files.
private class PreferenceListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val capturedPrefs: SharedPreferences,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // Without this call, the listener stays registered on the second instance.
        capturedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
