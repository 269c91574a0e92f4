/*
 * Decides what happens to a sale that arrived or waited while the app was stopped, and returns an
 * updated copy instead of changing the sale. Dial pad orders that are pending or ready are checked
 * against the blocked list, their matched offer and its template, and are then queued. Any other
 * sale changes only while its status is still "Pending: app stopped". Such a sale stays pending
 * while run is false, a top-up with a disabled offer is moved to its alternative, and all others
 * go through PaymentRecording.prepare to rebuild the USSD string and offer figures. The advanced
 * flag only chooses between the Advanced and Express queue labels.
 */
package com.draterex.app

object StoppedOrderPolicy {
    fun release(
        sale: Sale,
        run: Boolean,
        advanced: Boolean,
        rules: List<BundleRule>,
        blocked: Set<String>
    ): Sale {
        // Dial pad orders are handled before the run check, so they are queued even when run is
        // false. The blocked check comes first, so a blocked number is never queued.
        if (sale.source == "Dial pad" &&
            (sale.status == "Pending: app stopped" || sale.status == "Order ready")
        ) {
            // The blocked check is an exact string match on the payment phone, so a number written
            // in another format does not match.
            if (sale.payment.phone in blocked) {
                return sale.copy(
                    status = "Needs review: customer is blocked"
                )
            }
            // A missing offer or a template that fails validation sends the order to review.
            val rule = ManualOrder.matchedRule(sale, rules)
                ?: return sale.copy(status = "Needs review: selected offer unavailable")
            if (!isValidTemplate(rule.ussdTemplate)) {
                return sale.copy(status = "Needs review: invalid template")
            }
            // The queued status set here replaces whatever status ManualOrder.refresh returns.
            return ManualOrder.refresh(sale, rule).copy(
                status = if (advanced) "Queued for Advanced USSD" else "Queued for Express USSD"
            )
        }
        // Any other status passes through unchanged, such as one already queued or under review,
        // so calling this again does not queue the sale a second time.
        if (sale.status != "Pending: app stopped") return sale
        // The new label no longer equals "Pending: app stopped", so a later call returns this sale
        // unchanged at the check above, even when run is true.
        if (!run) return sale.copy(status = "Pending: received while app was stopped")
        if (sale.disabledAlternativeId.isNotBlank() && sale.engagementState == "topup_ready") {
            val repaired = DisabledOfferPolicy.target(sale, rules, System.currentTimeMillis())
            // The repaired offer must charge exactly the stored order amount. For example, an
            // order of 2000 whose alternative now costs 3000 goes to review, and ussd is cleared
            // so nothing stale is dialled.
            if (repaired == null || repaired.amountMinor != sale.orderAmountMinor) {
                return sale.copy(ussd = null, status = "Needs review: disabled-offer alternative changed")
            }
            // The offer, cost and commission fields are kept from the sale, and only ussd and
            // status change. BN in the template is replaced by the customer phone.
            return sale.copy(
                ussd = repaired.ussdTemplate.replace("BN", sale.payment.phone),
                status = if (advanced) "Queued for Advanced USSD" else "Queued for Express USSD"
            )
        }
        // The amount is overwritten with the order amount, so prepare prices the order and not the
        // amount read from the payment message.
        val payment = sale.payment.copy(amountMinor = sale.orderAmountMinor)
        val expected = PaymentRecording.prepare(payment, rules, sale.source, blocked, sale.paymentMessage)
        val status = when {
            // A null ussd means prepare produced nothing to dial, so its own status is kept, such
            // as a review status.
            expected.ussd == null -> expected.status
            advanced -> "Queued for Advanced USSD"
            else -> "Queued for Express USSD"
        }
        // The offer and cost fields are taken from prepare even when ussd is null.
        return sale.copy(
            ussd = expected.ussd,
            status = status,
            offerId = expected.offerId,
            offerName = expected.offerName,
            costMinor = expected.costMinor,
            commissionMinor = expected.commissionMinor
        )
    }
}
