package com.draterex.app

import android.content.Context
import java.time.LocalDate

internal data class Stats(
    val received: Long,
    val cost: Long,
    val commission: Long,
    val offers: List<OfferStats>,
    val days: List<LocalDate>,
    val dailyReceived: List<Long>,
    val dailyCost: List<Long>
)

/**
 * Totals of the days that fall in the period (a TransactionTime filter), offers by name with the
 * highest cost first, and the seven days up to today for the graph.
 */
internal fun Context.loadStats(period: String, today: LocalDate): Stats {
    val summary = SalesStore(this).accounting()
    val selected = summary.days.filterKeys {
        TransactionTime.matches(it.atStartOfDay(summary.zone).toInstant().toEpochMilli(), period, today, summary.zone)
    }.values
    val offers = selected.flatMap { it.offers.entries }.groupBy({ it.key }, { it.value })
        .map { (name, totals) -> OfferStats(name, totals.sumOf { it.count }, totals.sumOf { it.cost }) }
        .sortedByDescending { it.cost }
    val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
    return Stats(
        selected.sumOf { it.received }, selected.sumOf { it.cost }, selected.sumOf { it.commission }, offers,
        days, days.map { summary.days[it]?.received ?: 0L }, StatisticsTrend.costs(summary, days)
    )
}
