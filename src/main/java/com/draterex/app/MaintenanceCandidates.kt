/*
 * Treats a sale as a maintenance candidate only when its status exactly equals one of a fixed set
 * of queued, started, rescheduled or review statuses.
 */
package com.draterex.app

object MaintenanceCandidates {
    private val statuses = setOf(
        "Queued for Advanced USSD",
        "Queued for Express USSD",
        "Advanced USSD started",
        "Express USSD started",
        "Auto rescheduled",
        "Engage customer",
        "Needs review: USSD automation paused",
        "Needs review: automation stopped after interrupted USSD"
    )

    /**
     * The comparison is exact and case-sensitive, so any other spelling is excluded.
     */
    fun includes(sale: Sale): Boolean = statuses.contains(sale.status)
}
