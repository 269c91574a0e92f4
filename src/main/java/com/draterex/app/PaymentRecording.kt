/*
 * Screens incoming payments and turns each parsed payment into a Sale. It checks the sender name
 * and detects a repeated reference. It then matches the amount against bundle rules, and the Sale
 * gets USSD text only when one enabled rule fits cleanly.
 */
package com.draterex.app

object PaymentRecording {
    /**
     * Both names are normalised with senderKey, and M-PESA and MPESA stay accepted even when the
     * caller's approved set omits them.
     */
    fun acceptsSender(sender: String?, approved: Set<String> = setOf("M-PESA", "MPESA")) =
        sender != null && CustomerPreferences.senderKey(sender) in (setOf("M-PESA", "MPESA") + approved.map(CustomerPreferences::senderKey))

    /**
     * References are compared ignoring case.
     */
    fun isDuplicate(current: List<Sale>, incoming: Sale) = current.any { it.payment.reference.equals(incoming.payment.reference, true) }

    fun prepare(
        payment: ParsedPayment,
        rules: List<BundleRule>,
        source: String,
        blocked: Set<String> = emptySet(),
        paymentMessage: String = "",
    ): Sale {
        val activeMatches = rules.filter { it.enabled && it.amountMinor == payment.amountMinor }
        // A disabled rule is considered only when no enabled rule matches and exactly one disabled
        // rule has the amount.
        val disabledMatch = if (activeMatches.isEmpty()) rules.singleOrNull { !it.enabled && it.amountMinor == payment.amountMinor } else null
        val rule = activeMatches.singleOrNull() ?: disabledMatch
        // Checks run in order, so a blocked phone is reported even when a rule matches cleanly.
        val reviewReason = when {
            payment.phone in blocked -> "Needs review: customer is blocked"
            disabledMatch != null -> "Disabled offer"
            activeMatches.isEmpty() -> "Needs review: no active rule matches this amount"
            activeMatches.size > 1 -> "Needs review: conflicting rules"
            rule == null || !isValidTemplate(rule.ussdTemplate) -> "Needs review: invalid template"
            else -> "Matched — USSD not sent"
        }
        // USSD is built only for the matched status, with each "BN" replaced by the local phone;
        // costs default to 0 without a rule.
        return Sale(
            payment = payment,
            ussd = if (reviewReason == "Matched — USSD not sent" && rule != null) rule.ussdTemplate.replace("BN", payment.phone) else null,
            status = reviewReason,
            costMinor = rule?.costMinor ?: 0,
            commissionMinor = rule?.commissionMinor ?: 0,
            source = source,
            offerName = rule?.name.orEmpty(),
            paymentMessage = paymentMessage,
            offerId = rule?.id.orEmpty(),
        )
    }
}
