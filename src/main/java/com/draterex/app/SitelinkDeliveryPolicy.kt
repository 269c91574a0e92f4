/*
 * Validation and preparation rules for sales paid through Sitelink. The code formats a payment
 * summary, checks whether a bundle rule can serve Sitelink orders, prepares and enqueues sales,
 * and confirms fulfilment through a verification message.
 */
package com.draterex.app

import java.math.BigDecimal

/** Rules for orders whose M-PESA payment came through Sitelink. */
object SitelinkDeliveryPolicy {
    const val SOURCE = "Sitelink"

    fun paymentSummary(
        receipt: String,
        amountMinor: Long,
        recipient: String,
    ): String {
        // An empty string signals a rejected input: a phone that does not normalize, a receipt
        // outside 1–100 word-like characters, or an amount that is out of range or not whole
        // shillings.
        val phone = CustomerPreferences.normalizePhone(recipient) ?: return ""
        if (!Regex("[A-Za-z0-9_-]{1,100}").matches(receipt) ||
            amountMinor !in 100L..15_000_000L || amountMinor % 100L != 0L
        ) {
            return ""
        }
        return "Verified Sitelink payment\n" +
            "M-PESA receipt: $receipt\n" +
            "Amount: KSh ${BigDecimal.valueOf(amountMinor, 2).stripTrailingZeros().toPlainString()}\n" +
            "Bundle recipient: $phone"
    }

    fun ready(r: BundleRule): Boolean =
        r.enabled && r.costMinor in 1L..r.amountMinor &&
            !r.retryEnabled && !r.autoReschedule && !r.access.enabled &&
            (!r.adaptive.enabled || r.adaptive.ready(r.ussdTemplate)) &&
            r.verification.enabled &&
            VerificationPolicy.valid(r.verification.template) &&
            isValidTemplate(r.ussdTemplate)

    fun prepare(
        payment: ParsedPayment,
        rules: List<BundleRule>,
        blocked: Set<String>,
        summary: String,
        version: String,
    ): Sale =
        PaymentRecording
            .prepare(payment, rules, SOURCE, blocked, summary)
            .copy(sitelinkVersion = version)

    /**
     * A sale is enqueued only when saving reported "Payment recorded.", the app was not stopped,
     * and a USSD string exists.
     */
    fun shouldEnqueue(sale: Sale, saved: String): Boolean =
        saved.startsWith("Payment recorded.") && sale.status != "Pending: app stopped" &&
            sale.ussd != null

    fun verified(s: Sale): Boolean {
        val message = s.verificationMessage
        // A sale counts as verified only if its message matches the template against the payer's
        // phone.
        return s.source == SOURCE && s.status == "Fulfilled" && s.fulfilledAt > 0L &&
            !message.isNullOrBlank() &&
            VerificationPolicy.matches(s.verificationTemplate, message, s.payment.phone)
    }
}
