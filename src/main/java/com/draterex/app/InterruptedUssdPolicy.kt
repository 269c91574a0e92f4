/*
 * Turns a sale left in a started USSD status with no live session into a needs-review record, and
 * keeps any earlier carrier response as a clue.
 */
package com.draterex.app

object InterruptedUssdPolicy {
    const val STATUS = "Needs review: interrupted USSD; delivery unknown"
    const val REASON =
        "BP found a saved USSD attempt with no live processing session. " +
            "Processing was interrupted before a final carrier result was recorded. " +
            "The bundle may already have been delivered. Check the carrier confirmation " +
            "or customer balance before retrying; BP has not retried this transaction automatically."

    fun running(status: String): Boolean = status in setOf(
        "Advanced USSD started",
        "Express USSD started",
    )

    /** Recovers a running attempt whose reference has no live session, when ownership is known. */
    fun recoverOrphan(
        sale: Sale,
        liveReferences: Set<String>,
        ownershipKnown: Boolean,
    ): Sale = recover(
        sale,
        ownershipKnown && sale.payment.reference !in liveReferences,
    )

    fun recover(sale: Sale, idle: Boolean): Sale {
        // Other sales, or any sale while a session may still own it, come back unchanged.
        if (!idle || !running(sale.status)) return sale
        val clue = sale.carrierResponse.takeIf { it.isNotBlank() }
            ?.let { "\nPrevious carrier response: $it" }.orEmpty()
        // The reason comes first, so the 2000-character cap cuts the clue, never the explanation.
        return sale.copy(
            status = STATUS,
            carrierResponse = (REASON + clue).take(2_000),
        )
    }
}
