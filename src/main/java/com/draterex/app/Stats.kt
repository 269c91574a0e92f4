package com.draterex.app

import java.time.LocalDate

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class Stats(
    val received: Long,
    val cost: Long,
    val commission: Long,
    val offers: List<OfferStats>,
    val days: List<LocalDate>,
    val dailyReceived: List<Long>,
    val dailyCost: List<Long>
)
