/*
 * Effect cleanup that raises the shared one-slot disposed flag before calling the supplied
 * stop-observing callback.
 */
package com.draterex.app

import androidx.compose.runtime.DisposableEffectResult

class DisposeFlagAndStop(
    private val disposed: BooleanArray,
    private val stopObserving: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        disposed[0] = true
        stopObserving()
    }
}
