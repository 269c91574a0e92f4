package com.draterex.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Dispose hook that unsubscribes, then cancels the current reload job if one exists.
 */
class UnsubscribeAndCancel(
    private val unsubscribe: () -> Unit,
    private val reload: Ref.ObjectRef<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        unsubscribe()
        // Read the job at dispose time; it may have been replaced since construction
        reload.element?.cancel()
    }
}
