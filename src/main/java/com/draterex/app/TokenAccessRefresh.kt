/*
 * Refreshes stored token access, bumps the shared revision counter so observers re-read state, and
 * fires the callback only when access is now allowed.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal class TokenAccessRefresh(
    private val context: Context,
    private val onAccessChanged: () -> Unit,
    private val revision: MutableIntState,
) {
    suspend operator fun invoke() {
        refreshTokenAccess(context)
        revision.intValue = revision.intValue + 1
        if (tokenAccessAllowed(context)) onAccessChanged()
    }
}
