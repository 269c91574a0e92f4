/*
 * Decides whether a later incoming payment is a top-up for an order in the top-up state and, if
 * so, folds it into that order. accepts checks the payment against the order, and merge adds the
 * amounts and looks for a bundle priced at the new total. The result pairs the updated order with
 * the payment record, relabelled as linked to it. offers and upgrades filter the same rule list by
 * exact or higher price.
 */
package com.draterex.app

import java.math.BigDecimal

object EngagementTopup {
    const val LINKED = "Top-up linked"

    data class Merge(val order: Sale, val receipt: Sale)

    /**
     * The payment must land inside the top-up window, from topupStartedAt up to the engagement
     * expiry, and come from the same normalized phone. It must also carry a different reference,
     * ignoring case, and arrive from an SMS or relay source. With a disabled alternative the
     * amount is fixed: for an alternative at 10000 against an order of 6000, only exactly 4000 is
     * accepted.
     */
    fun accepts(order: Sale, incoming: Sale, now: Long): Boolean {
        return EngagementPolicy.active(order, now) && order.engagementState == "topup" &&
            order.topupStartedAt > 0 && incoming.recordedAt >= order.topupStartedAt &&
            incoming.recordedAt < order.engagementExpiresAt &&
            incoming.payment.amountMinor > 0 &&
            (order.disabledAlternativeId.isBlank() ||
                incoming.payment.amountMinor == order.disabledAlternativeAmount - order.orderAmountMinor) &&
            !order.payment.reference.equals(incoming.payment.reference, true) &&
            CustomerPreferences.normalizePhone(incoming.payment.phone) ==
            CustomerPreferences.normalizePhone(EngagementPolicy.contact(order)) &&
            (incoming.source.startsWith("Incoming payment SMS") || incoming.source == "Pilot Relay")
    }

    fun offers(total: Long, rules: List<BundleRule>, now: Long) = rules.filter { rule ->
        rule.enabled && rule.amountMinor == total && isValidTemplate(rule.ussdTemplate) &&
            AccessDuration.available(rule.access, now)
    }

    fun upgrades(total: Long, rules: List<BundleRule>, now: Long) = rules.filter { rule ->
        rule.enabled && rule.amountMinor > total && isValidTemplate(rule.ussdTemplate) &&
            AccessDuration.available(rule.access, now)
    }.sortedBy { it.amountMinor }.take(4)

    fun merge(
        order: Sale,
        incoming: Sale,
        rules: List<BundleRule>,
        queued: String,
        now: Long,
        blocked: Set<String>,
    ): Merge? {
        if (!accepts(order, incoming, now) || order.payment.phone in blocked ||
            EngagementPolicy.contact(order) in blocked
        ) return null
        // Math.addExact throws on Long overflow instead of wrapping, and the merge is then
        // refused.
        val total = try {
            Math.addExact(order.orderAmountMinor, incoming.payment.amountMinor)
        } catch (e: ArithmeticException) {
            return null
        }
        // A disabled-offer alternative must match the combined total exactly; otherwise the order needs review
        val bundle = if (order.disabledAlternativeId.isBlank()) {
            // More than one rule at the same price leaves no bundle, which sends the order down
            // the awaiting path.
            offers(total, rules, now).singleOrNull()
        } else {
            DisabledOfferPolicy.target(order, rules, now)?.takeIf { it.amountMinor == total }
        }
        val note = "Top-up ${incoming.payment.reference}: Ksh ${money(incoming.payment.amountMinor)}; total Ksh ${money(total)}."
        // topupMinor is measured from the original payment: a payment of 5000 on an order of 5000,
        // plus a top-up of 2000, gives a total of 7000 and a topupMinor of 2000. Once it is above
        // zero, EngagementPolicy.apply accepts only top-up replies.
        val combined = order.copy(
            paymentMessage = "${order.paymentMessage}\n\nTop-up ${incoming.payment.reference}\n${incoming.paymentMessage}",
            topupMinor = total - order.payment.amountMinor,
            engagementCount = order.engagementCount + 1,
            engagementHistory = "${order.engagementHistory}\n$note".takeLast(6000),
        )
        val updated = if (bundle == null) {
            if (order.disabledAlternativeId.isNotBlank()) {
                combined.copy(
                    ussd = null,
                    status = "Needs review: disabled-offer alternative changed or unavailable",
                    engagementState = "review",
                    engagementExpiresAt = 0,
                )
            } else {
                // Without a disabled alternative the order keeps its top-up state and expiry, so
                // it stays open for another payment.
                combined.copy(
                    ussd = null,
                    offerName = "Awaiting top-up",
                    offerId = "",
                )
            }
        } else combined.copy(
            status = queued,
            ussd = bundle.ussdTemplate.replace("BN", order.payment.phone),
            offerId = bundle.id,
            offerName = bundle.name,
            costMinor = bundle.costMinor,
            commissionMinor = bundle.commissionMinor,
            fulfilledAt = 0,
            carrierResponse = "",
            retryDueAt = 0,
            offerRetryCount = 0,
            retryKind = "",
            rescheduleDueAt = 0,
            engagementState = "topup_ready",
            engagementExpiresAt = 0,
            customerScheduled = false,
            retryAttempts = emptyMap(),
        )
        return Merge(
            updated,
            incoming.copy(
                ussd = null,
                status = LINKED,
                costMinor = 0,
                commissionMinor = 0,
                fulfilledAt = 0,
                offerName = "Top-up for ${order.payment.reference}",
                offerId = "",
                topupParent = order.payment.reference,
            ),
        )
    }

    /**
     * The value is read with two implied decimals and trailing zeros are dropped, so 150050
     * becomes 1500.5 and 10000 becomes 100.
     */
    fun money(value: Long) =
        BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString()
}
