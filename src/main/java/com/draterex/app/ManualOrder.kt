/*
 * Builds dial-pad sales from bundle rules, picks the rule that applies to an existing sale, and
 * rewrites a sale from a chosen rule. create and refresh put the customer phone into the rule's
 * USSD template by replacing every "BN". matchedRule returns a rule only when exactly one
 * candidate fits. holdWhileStopped parks ready dial-pad orders while the app is stopped.
 */
package com.draterex.app

object ManualOrder {
    const val SOURCE = "Dial pad"

    fun create(rule: BundleRule, phone: String, reference: String): Sale? {
        // Returns null when the phone can't be normalised or the template fails validation. The
        // normalised number fills both phone fields of the payment.
        val msisdn = CustomerPreferences.normalizePhone(phone) ?: return null
        if (!isValidTemplate(rule.ussdTemplate)) return null
        return Sale(
            payment = ParsedPayment(reference, rule.amountMinor, msisdn, msisdn),
            ussd = rule.ussdTemplate.replace("BN", msisdn),
            status = "Order ready",
            costMinor = rule.costMinor,
            commissionMinor = rule.commissionMinor,
            source = SOURCE,
            offerName = rule.name,
            offerId = rule.id
        )
    }

    /**
     * Picks the single rule that applies to [sale], or null when none or more than one matches.
     * Top-up children never match; a ready top-up uses the disabled-offer alternative when its
     * amount still fits the order.
     */
    fun matchedRule(sale: Sale, rules: List<BundleRule>): BundleRule? =
        when {
            sale.topupParent.isNotBlank() -> null
            sale.disabledAlternativeId.isNotBlank() && sale.engagementState == "topup_ready" ->
                DisabledOfferPolicy.target(sale, rules, System.currentTimeMillis())
                    ?.takeIf { it.amountMinor == sale.orderAmountMinor }
            sale.fallbackAttempted -> rules.asSequence()
                .filter { sameOffer(it, sale) && it.enabled && isValidTemplate(it.ussdTemplate) }
                .singleOrNull()
            // Sitelink sales and sales without an offer id are matched on amount alone among
            // enabled rules. For example, two enabled rules at the same amount give null, not the
            // first one.
            sale.source == "Sitelink" -> rules.asSequence()
                .filter { it.enabled && it.amountMinor == sale.orderAmountMinor }
                .singleOrNull()
            sale.offerId.isBlank() -> rules
                .filter { it.enabled && it.amountMinor == sale.orderAmountMinor }
                .singleOrNull()
            else -> rules.asSequence()
                .filter { sameOffer(it, sale) && (it.enabled || canPublishFallback(sale)) }
                .singleOrNull()
        }

    /**
     * The sale's payment and status are kept, and the template is filled with the payment phone as
     * stored.
     */
    fun refresh(sale: Sale, rule: BundleRule): Sale = sale.copy(
        offerName = rule.name,
        ussd = rule.ussdTemplate.replace("BN", sale.payment.phone),
        costMinor = rule.costMinor,
        commissionMinor = rule.commissionMinor,
        offerId = rule.id
    )

    private fun sameOffer(rule: BundleRule, sale: Sale) =
        rule.id == sale.offerId

    /**
     * A disabled rule can still match only an untouched dial-pad sale, meaning one with no
     * fallback attempted, no retries and no reschedules.
     */
    private fun canPublishFallback(sale: Sale) =
        sale.source == SOURCE &&
            !sale.fallbackAttempted &&
            sale.retryCount == 0 &&
            sale.rescheduleCount == 0

    /**
     * Only dial-pad sales in "Order ready" move to the pending status; every other sale is
     * returned unchanged.
     */
    fun holdWhileStopped(sale: Sale, stopped: Boolean): Sale = if (
        stopped &&
        sale.source == SOURCE &&
        sale.status == "Order ready"
    ) {
        sale.copy(
            status = "Pending: app stopped"
        )
    } else {
        sale
    }
}
