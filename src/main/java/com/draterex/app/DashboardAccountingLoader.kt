package com.draterex.app

import android.content.Context
import androidx.compose.runtime.State
import java.time.LocalDate

internal suspend fun dashboardAccounting(
    context: Context,
    dates: List<LocalDate>,
    today: State<LocalDate>,
): DashboardAccounting {
    // One accounting snapshot serves both the per-date totals and today's counts.
    val summary = SalesStore(context).accounting()
    // today.value is read once here, so the counts use whichever date is current when this runs.
    return DashboardAccounting(
        summary.totals(dates),
        summary.counts(today.value),
    )
}
