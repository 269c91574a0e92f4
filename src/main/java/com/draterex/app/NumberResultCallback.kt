/*
 * Adapts a value-or-error callback into a suspended coroutine. A null value puts the error text
 * into the message before resuming.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class NumberResultCallback(
    private val continuation: CancellableContinuation<String?>,
    private val message: MutableState<String>,
) : (String?, String) -> Unit {
    override fun invoke(value: String?, error: String) {
        if (value == null) message.value = error
        // Skips resuming once the continuation is cancelled or already resumed.
        if (continuation.isActive) continuation.resume(value)
    }
}
