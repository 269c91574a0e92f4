package com.draterex.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/** Unsubscribes and cancels any pending reload job when the effect is disposed. */
class UnsubscribeOnDispose(
    private val unsubscribe: () -> Unit,
    private val reload: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        unsubscribe()
        // Null means no reload was started. Cancelling stops a pending reload from running after
        // disposal.
        reload.element?.cancel()
    }
}
