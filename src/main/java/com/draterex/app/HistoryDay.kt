/*
 * Holds one day's sale counts and minor-unit money totals, which HistoryAccounting.changed builds
 * up and reduces.
 */
package com.draterex.app

data class HistoryDay(
    val received: Long = 0,
    val cost: Long = 0,
    val commission: Long = 0,
    val allReceived: Long = 0,
    val successful: Int = 0,
    val failed: Int = 0,
    val recordedSuccessful: Int = 0,
    val dashboardCost: Long = 0,
    val dashboardCommission: Long = 0,
    val records: Int = 0,
    val offers: Map<String, OfferTotal> = emptyMap()
)
