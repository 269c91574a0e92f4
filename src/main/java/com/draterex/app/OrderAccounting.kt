/*
 * Tallies sales for reports: success and failure counts for a day, and cost and commission totals
 * per date.
 */
package com.draterex.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object OrderAccounting {
    fun dailyCounts(sales: List<Sale>, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Pair<Int, Int> {
        var successful = 0
        var failed = 0
        for (sale in sales) {
            // Sales whose status is neither Fulfilled nor a failed category are not counted.
            if (!TransactionTime.matches(sale.recordedAt, "Today", day, zone)) continue
            if (sale.status == "Fulfilled") {
                successful++
            } else if (TransactionCategories.failed(sale.status)) {
                failed++
            }
        }
        return successful to failed
    }

    fun forDates(
        sales: List<Sale>,
        dates: List<LocalDate>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<List<Long>, List<Long>> {
        // Sales with no fulfilledAt time are skipped. Each list follows the order of dates, and a
        // date with no sales gets 0. For example, two d1 sales costing 100 and 50 with dates [d1,
        // d2] give costs [150, 0].
        val fulfilled = sales.filter { it.status == "Fulfilled" && it.fulfilledAt > 0 }
        val byDay = fulfilled.groupBy { Instant.ofEpochMilli(it.fulfilledAt).atZone(zone).toLocalDate() }
        return dates.map { date -> byDay[date].orEmpty().sumOf(Sale::costMinor) } to
            dates.map { date -> byDay[date].orEmpty().sumOf(Sale::commissionMinor) }
    }
}
