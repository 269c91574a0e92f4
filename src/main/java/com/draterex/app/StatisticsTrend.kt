/*
 * Gives each listed day's cost, or zero when it has none.
 */
package com.draterex.app

import java.time.LocalDate

internal object StatisticsTrend {
    fun costs(summary: HistoryAccounting, days: List<LocalDate>): List<Long> =
        days.map { summary.days[it]?.cost ?: 0L }
}
