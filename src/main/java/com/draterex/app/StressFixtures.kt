/*
 * Builds repeatable data for stress runs: a fixed offer and a dearer alternative, payments
 * generated from an index, and simulated carrier replies chosen by scenario number. Several
 * replies depend on the sale's retry and fallback counters, so the caller's retry and fallback
 * paths are exercised before they succeed.
 */
package com.draterex.app

object StressFixtures {
    val rule = BundleRule(
        id = "stress",
        amountMinor = 2_000,
        ussdTemplate = "*544*BN#",
        name = "Test offer"
    )
    val alternative = rule.copy(
        id = "alternative",
        amountMinor = 3_000,
        name = "Alternative"
    )

    fun payment(index: Int) = ParsedPayment(
        reference = "ST" + index.toString().padStart(8, '0'),
        amountMinor = if (index % 16 == 11) 9_900L else 2_000L,
        phone = "071" + index.toString().padStart(7, '0'),
        customerName = "Test $index"
    )

    fun response(sale: Sale, scenario: Int): String = when (scenario) {
        0, 1, 2 -> success(sale)
        3 -> "Recommendation failed. Invalid customer."
        // Scenario 4 fails while offerRetryCount is 0 or 1 and succeeds once it reaches 2.
        4 -> if (sale.offerRetryCount >= 2) success(sale) else "Connection problem"
        // Scenario 5 never succeeds.
        5 -> "Connection problem"
        6 -> if (sale.offerRetryCount == 0) "Request timeout" else success(sale)
        7 -> if (sale.offerRetryCount == 0) "Unrecognised carrier text" else success(sale)
        // These scenarios report an already-recommended customer until a fallback has been tried
        // or an engagement has been counted.
        8, 9, 10, 14, 15 -> if (sale.fallbackAttempted || sale.engagementCount != 0) {
            success(sale)
        } else {
            "Recommendation failed. The customer ${sale.payment.phone} has already been recommended. Kindly recommend to another customer. Thank you"
        }
        else -> success(sale)
    }

    fun success(sale: Sale) =
        "Recommendation for ${sale.payment.phone} submitted successfully. Keep selling!! Be a Bingwa Sokoni Champion."
}
