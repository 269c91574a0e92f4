/*
 * Passes the current previousNewest value to RecentTransactionsPolicy.target; this function only
 * reads that state and never writes it.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

internal suspend fun recentTransactionsIndex(
    snapshot: List<Sale>,
    run: RecentRun,
    previousNewest: MutableState<String>,
): Int? = RecentTransactionsPolicy.target(snapshot, previousNewest.value, run)
