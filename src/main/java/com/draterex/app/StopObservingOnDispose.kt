/*
 * Ends a Compose effect by marking the shared flag as disposed, then running the stop callback.
 */
package com.draterex.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class StopObservingOnDispose(
    private val disposed: Ref.BooleanRef,
    private val stopObserving: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // This is set first, so checks made during stopObserving already see true.
        disposed.element = true
        stopObserving()
    }
}
