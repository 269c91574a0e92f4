/*
 * Extracts an airtime balance in hundredths from a carrier USSD reply. parse normalises
 * whitespace, rejects replies naming other balance kinds, then requires exactly one match of the
 * label-plus-currency pattern and converts its amount to a Long.
 */
package com.draterex.app

import java.math.BigDecimal
import java.math.RoundingMode

object AirtimeBalanceParser {
    private const val label =
        "\\b(?:your\\s+)?(?:(?:main|airtime)\\s+(?:account\\s+)?bal(?:ance)?|balance)\\s*(?:is\\s*|of\\s*|[:=]\\s*)?"
    /**
     * Up to two decimals with optional comma thousands groups; the lookahead stops a match inside
     * a longer number, so 1,2345 or 10.123 yield nothing rather than 1,234 or 10.12.
     */
    private const val amount = "([0-9]+(?:,[0-9]{3})*(?:\\.[0-9]{1,2})?)(?![0-9,]|[.][0-9])"
    private const val currency = "(?:KSHS|KSH|KES)"
    private val pattern = Regex(
        "(?i)$label(?:$currency\\.?\\s*$amount|$amount\\s*$currency\\b\\.?)"
    )

    fun parse(response: String): Long? {
        // Non-breaking and narrow spaces become plain spaces and zero-width characters are
        // removed, so \s and \b see ordinary text.
        val normalized = response.replace('\u00A0', ' ').replace('\u202F', ' ')
            .replace(Regex("[\\u200B-\\u200D\\uFEFF]"), "")
        // Decline non-airtime balances rather than storing them as airtime.
        val unsafe = Regex(
            "(?i)M[- ]?PESA\\s+(?:account\\s+)?bal(?:ance)?" +
                "|wallet|data balance|bonus balance|okoa|outstanding|loan"
        )
        if (unsafe.containsMatchIn(normalized)) return null
        // Exactly one airtime/main balance phrase is required; unrelated amounts
        // are ignored, but several competing balances make the response unsafe.
        val matches = pattern.findAll(normalized).toList()
        val match = matches.singleOrNull() ?: return null
        // The group of the alternative that did not match is empty, so this picks whichever
        // captured the amount.
        val text = match.groupValues[1].ifBlank { match.groupValues[2] }
        return runCatching {
            // E.g. "1,234.5" becomes 1234.50 and then 123450; runCatching turns an amount beyond
            // Long range into null.
            BigDecimal(text.replace(",", "")).setScale(2, RoundingMode.UNNECESSARY)
                .movePointRight(2)
                .longValueExact()
        }.getOrNull()
    }
}
