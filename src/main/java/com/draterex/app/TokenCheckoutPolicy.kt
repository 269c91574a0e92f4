/*
 * Holds pure checks that control the token purchase flow. A purchase counts as pending while its
 * id is non-blank and its status is not final or under review. New purchases are allowed only when
 * nothing is busy, recovering or in maintenance, and any pending purchase has timed out. Other
 * checks decide when a pending purchase may be closed after a failed or blocked transfer, how a
 * remote status is read, and which purchase owns a transfer.
 */
package com.draterex.app

object TokenCheckoutPolicy {
    const val VERIFY_TIMEOUT_MS = 60_000L

    fun pending(id: String, status: String) =
        id.isNotBlank() && status !in setOf("verified", "rejected", "revoked", "review")

    fun timedOut(id: String, status: String, created: Long, now: Long) =
        pending(id, status) && created > 0 && now - created >= VERIFY_TIMEOUT_MS

    fun mayPurchase(
        busy: Boolean,
        recovering: Boolean,
        maintenance: Boolean,
        pending: Boolean,
        timedOut: Boolean
    ) = !busy && !recovering && !maintenance && (!pending || timedOut)

    /**
     * A blocked transfer allows closing only when the claimed id belongs to a different purchase.
     */
    fun mayAutoClose(
        purchase: String,
        status: String,
        transfer: String,
        claimed: String
    ) =
        purchase.isNotBlank() &&
            status in setOf("pending", "review") &&
            (
                transfer == "failed" ||
                    (transfer == "blocked" && claimed != purchase)
            )

    fun remoteStatus(
        current: String,
        responsePurchase: String,
        status: String,
        closed: String
    ) = when {
        // A response about a different purchase is ignored by returning null.
        current != responsePurchase -> null
        // Verified always passes through, and so does any status for a purchase that is not the
        // closed one.
        status == "verified" || closed != current -> status
        // For the closed purchase, pending or review becomes rejected. For example, current "p1",
        // closed "p1" and status "pending" gives "rejected".
        status in setOf("pending", "review") -> "rejected"
        else -> status
    }

    fun ownsTransfer(purchase: String, prepared: String, claimed: String) =
        purchase.isNotBlank() &&
            (prepared == purchase || claimed == purchase)
}
