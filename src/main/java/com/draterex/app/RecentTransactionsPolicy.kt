/*
 * Picks which sale row to bring into view after the list changes, and decides whether a status
 * change counts as a run event.
 */
package com.draterex.app

object RecentTransactionsPolicy {
    /**
     * Gives 0 when the newest reference differs from previousNewest, meaning a new sale came
     * first; otherwise gives the run sale's index, or null when run is null or not found.
     */
    fun target(sales: List<Sale>, previousNewest: String?, run: RecentRun?): Int? {
        if (sales.isEmpty()) return null
        if (sales.first().payment.reference != previousNewest) return 0
        return run?.let { requested -> sales.indexOfFirst { it.payment.reference == requested.reference }.takeIf { it >= 0 } }
    }

    /**
     * True when the status moves into a started or final state, or moves away from a started one.
     */
    fun runChanged(before: Sale, after: Sale): Boolean {
        if (before.status == after.status) return false
        val terminal = setOf("Advanced USSD started", "Express USSD started", "Fulfilled", "Failed", "Awaiting verification")
        return after.status in terminal || before.status in setOf("Advanced USSD started", "Express USSD started")
    }
}
