/*
 * Sorts sales into display categories used as list filters and relabels statuses for display.
 * classifier builds hash sets of rule ids and amounts once, so it suits repeated calls, while
 * category scans the rules on each call. Both pass the offer match into the same private classify
 * order.
 */
package com.draterex.app

internal object TransactionCategories {
    const val UNMATCHED_AMOUNT = "Needs review: no active rule matches this amount"
    const val WAITING_TOPUP = "Waiting for top-up"
    val filters = listOf(
        "All",
        "Pending",
        "Sitelink",
        "Unavailable",
        "Scheduled",
        "Awaiting verification",
        "Waiting for top-up",
        "Engage customer",
        "Failed",
        "Successful",
    )

    /**
     * Three statuses count as unavailable offers.
     */
    fun unavailableAmount(status: String): Boolean = status == UNMATCHED_AMOUNT ||
        status == "Disabled offer" || status == "Unavailable offer: outside available hours"

    /**
     * Only UNMATCHED_AMOUNT is relabelled; the two offer statuses already read well and pass
     * through unchanged.
     */
    fun displayStatus(status: String): String = if (
        status != "Disabled offer" &&
        status != "Unavailable offer: outside available hours" && unavailableAmount(status)
    ) "Unavailable offer" else status

    fun filterLabel(filter: String): String =
        if (filter == "Unavailable") "Unavailable offers" else filter

    fun needsReview(status: String): Boolean =
        status.contains("needs review", ignoreCase = true) ||
            status.startsWith("Needs review:")

    /**
     * UNMATCHED_AMOUNT starts with the review prefix, yet the second check keeps it out of Failed.
     */
    fun failed(status: String): Boolean =
        status == "Failed" || (needsReview(status) && !unavailableAmount(status))

    fun classifier(rules: List<BundleRule>): (Sale) -> String {
        val ids = rules.map(BundleRule::id).toHashSet()
        val amounts = rules.map(BundleRule::amountMinor).toHashSet()
        return { sale ->
            val hasOffer = if (sale.offerId.isNotBlank()) sale.offerId in ids else sale.orderAmountMinor in amounts
            classify(sale, hasOffer)
        }
    }

    fun category(sale: Sale, rules: List<BundleRule>): String {
        val hasOffer = if (sale.offerId.isNotBlank()) {
            rules.any { it.id == sale.offerId }
        } else {
            rules.any { it.amountMinor == sale.orderAmountMinor }
        }
        return classify(sale, hasOffer)
    }

    /**
     * The first true branch wins, so a linked top-up or fulfilled sale never becomes Unavailable
     * or Failed. A sale with no matching offer is Unavailable only after the failure, engagement
     * and scheduling checks.
     */
    private fun classify(sale: Sale, hasOffer: Boolean): String = when {
        sale.status == "Awaiting verification" -> "Awaiting verification"
        sale.topupParent.isNotBlank() -> "Top-up"
        sale.status == "Fulfilled" -> "Successful"
        sale.status == "Engage customer" && sale.engagementState == "topup" -> WAITING_TOPUP
        unavailableAmount(sale.status) ||
            (sale.status == "Engage customer" && sale.disabledAlternativeId.isNotBlank()) -> "Unavailable"
        failed(sale.status) -> "Failed"
        sale.status == "Engage customer" -> "Engage customer"
        sale.status == "Auto rescheduled" || (sale.status.startsWith("Queued") && sale.retryDueAt > 0L) -> "Scheduled"
        !hasOffer -> "Unavailable"
        else -> "Pending"
    }

    /**
     * Sitelink filters by source rather than category, so its sales may also appear under any
     * category filter.
     */
    fun matches(sale: Sale, rules: List<BundleRule>, filter: String): Boolean = when (filter) {
        "All" -> true
        "Sitelink" -> sale.source == "Sitelink"
        else -> category(sale, rules) == filter
    }
}
