/*
 * Gives a Compose disposable effect the cleanup that detaches one listener from the routing
 * SharedPreferences instance when the effect leaves composition.
 */
package com.draterex.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class RoutingPreferenceListenerDisposer(
    private val routingPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        routingPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
