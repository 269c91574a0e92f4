/*
 * Refreshes token access and bumps the revision, then calls onAccessChanged only when access is
 * now allowed.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState

private suspend fun refreshAndNotifyAccess(
    context: Context,
    onAccessChanged: () -> Unit,
    revision: MutableIntState,
) {
    refreshTokenAccess(context)
    revision.intValue = revision.intValue + 1
    if (tokenAccessAllowed(context)) onAccessChanged()
}
