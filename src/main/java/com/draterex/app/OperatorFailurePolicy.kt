/*
 * Decides when a failed sale should raise an operator alert, and builds a key that keeps one alert
 * per failure round.
 */
package com.draterex.app

object OperatorFailurePolicy {
    const val TEMPLATE = "BP transaction failed. Ref: {txnId}. Customer: {phone}. Offer: {offer}. Ksh {amount}. Reason: {response}"

    fun fallbackRequired(sale: Sale, configured: Boolean): Boolean =
        configured && FallbackPolicy.alreadyRecommended(sale.carrierResponse, sale.payment.phone)

    /**
     * Alerts only on the move into Failed, and not for top-up children. It also waits while a
     * retry or reschedule is pending, or while a required fallback has not been tried.
     */
    fun shouldNotify(before: Sale?, after: Sale, fallbackRequired: Boolean = false): Boolean =
        after.status == "Failed" && before?.status != "Failed" &&
            after.topupParent.isBlank() && after.retryDueAt <= 0 && after.rescheduleDueAt <= 0 &&
            (!fallbackRequired || after.fallbackAttempted)

    /**
     * Changing any counter or the fallback flag yields a new key.
     */
    fun key(sale: Sale): String =
        "operator-failed:${sale.payment.reference}:${sale.rescheduleCount}:${sale.retryCount}:${sale.offerRetryCount}:${sale.engagementCount}:${sale.fallbackAttempted}"
}
