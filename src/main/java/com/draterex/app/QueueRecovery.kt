/*
 * Puts a sale held in one of two paused review statuses back in the Advanced or Express USSD
 * queue; any other status comes back unchanged.
 */
package com.draterex.app

object QueueRecovery {
    fun recover(sale: Sale, advanced: Boolean): Sale {
        val pausedStatuses = setOf(
            "Needs review: USSD automation paused",
            "Needs review: automation stopped after interrupted USSD"
        )
        if (sale.status !in pausedStatuses) return sale
        val restored = if (advanced) "Queued for Advanced USSD" else "Queued for Express USSD"
        return sale.copy(status = restored)
    }
}
