/*
 * Lets a Compose disposable effect unregister its preference-change listener from the same
 * SharedPreferences when the effect is disposed.
 */
package com.draterex.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
