/*
 * Keeps per-day sale totals that can be updated without recomputing everything. changed subtracts
 * each sale in before and adds each sale in after, and from builds the totals from an empty before
 * list. Record counts and received amounts go to the day the sale was recorded in the zone. Cost,
 * commission and offer totals go to the day it was fulfilled.
 */
package com.draterex.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class HistoryAccounting(
    val zone: ZoneId,
    val days: Map<LocalDate, HistoryDay> = emptyMap(),
    val stopped: Int = 0
) {
    fun changed(before: List<Sale>, after: List<Sale>): HistoryAccounting {
        val next = days.toMutableMap()
        var stoppedNext = stopped
        // sign is -1 to remove a sale's contribution and 1 to add it; received skips Dial pad
        // sales, which allReceived still counts.
        fun change(s: Sale, sign: Int) {
            if (s.status == "Pending: app stopped") stoppedNext += sign
            val recorded = Instant.ofEpochMilli(s.recordedAt).atZone(zone).toLocalDate()
            val day = next[recorded] ?: HistoryDay()
            val fulfilled = s.status == "Fulfilled"
            next[recorded] = day.copy(
                allReceived = day.allReceived + sign * s.payment.amountMinor,
                received = day.received + if (s.source == "Dial pad") 0L else sign * s.payment.amountMinor,
                failed = day.failed + if (TransactionCategories.failed(s.status)) sign else 0,
                recordedSuccessful = day.recordedSuccessful + if (fulfilled) sign else 0,
                records = day.records + sign
            )
            if (!fulfilled) return
            // A fulfilledAt of zero or less falls back to recordedAt for the day, but the
            // dashboard fields add nothing in that case.
            val fulfilledAt = s.fulfilledAt.takeIf { it > 0 } ?: s.recordedAt
            val completed = Instant.ofEpochMilli(fulfilledAt).atZone(zone).toLocalDate()
            val income = next[completed] ?: HistoryDay()
            val key = s.offerName.ifBlank { "Unnamed offer" }
            val offerTotals = income.offers.toMutableMap()
            val offer = offerTotals[key] ?: OfferTotal(0, 0)
            val nextOffer = OfferTotal(offer.count + sign, offer.cost + sign * s.costMinor)
            // An offer whose count reaches zero is removed, so adding and then removing the same
            // sale leaves no empty entry.
            if (nextOffer.count == 0) offerTotals.remove(key) else offerTotals[key] = nextOffer
            next[completed] = income.copy(
                cost = income.cost + sign * s.costMinor,
                commission = income.commission + sign * s.commissionMinor,
                successful = income.successful + sign,
                dashboardCost = income.dashboardCost + if (s.fulfilledAt > 0) sign * s.costMinor else 0L,
                dashboardCommission = income.dashboardCommission + if (s.fulfilledAt > 0) sign * s.commissionMinor else 0L,
                offers = offerTotals
            )
        }
        before.forEach { change(it, -1) }
        after.forEach { change(it, 1) }
        // A day is dropped when records, successful, cost and commission are all zero.
        next.entries.removeAll {
            it.value.records == 0 && it.value.successful == 0 && it.value.cost == 0L && it.value.commission == 0L
        }
        return HistoryAccounting(zone, next, stoppedNext)
    }

    /**
     * Gives a pair of lists matched to dates, costs first and commissions second, with 0 for
     * missing days.
     */
    fun totals(dates: List<LocalDate>) = dates.map { days[it]?.dashboardCost ?: 0L } to
        dates.map { days[it]?.dashboardCommission ?: 0L }

    fun counts(date: LocalDate) = (days[date]?.recordedSuccessful ?: 0) to (days[date]?.failed ?: 0)

    companion object {
        fun from(sales: List<Sale>, zone: ZoneId) = HistoryAccounting(zone).changed(emptyList(), sales)
    }
}
