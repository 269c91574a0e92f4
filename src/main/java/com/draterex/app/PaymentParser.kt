/*
 * Recognises three layouts of confirmation text (personal transfer, till and paybill), each with
 * its own regex. Both public methods first collapse whitespace and then try the layouts in the
 * same fixed order. type only names the first layout that matches. parse pulls the reference, the
 * amount in minor units, a local-format phone and the sender name from that same match.
 */
package com.draterex.app

import java.math.BigDecimal
import java.math.RoundingMode

object PaymentParser {
    /**
     * Personal layout groups: 1 is the ten-character reference, 2 the amount (comma thousands, up
     * to two decimals), 3 the name, 4 the phone.
     */
    private val pattern = Regex(
        """^\s*([A-Z0-9]{10})\s+Confirmed\.\s+You have received\s+Ksh\s*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)\s+from\s+(.+?)\s+(\+?254[17][0-9]{8}|0[17][0-9]{8})\s+on\s+\d{1,2}/\d{1,2}/\d{2,4}\s+at\s+\d{1,2}:\d{2}\s*(?:AM|PM)\.\s+New M-PESA balance is\s+Ksh""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Till layout puts the phone in group 3, before the name in group 4, and the name runs up to
     * the first period.
     */
    private val tillPattern = Regex(
        """^\s*([A-Z0-9]{10})\s+Confirmed\.\s*on\s+\d{1,2}/\d{1,2}/\d{2,4}\s+at\s+\d{1,2}:\d{2}\s*(?:AM|PM)\s*\.?\s*Ksh\s*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)\s+received\s+from\s+(\+?254[17][0-9]{8}|0[17][0-9]{8})\s+(.+?)\.\s+New Account balance is\s+Ksh""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Paybill layout: group 3 is the name, 4 the phone after it, 5 the account number, and parse
     * reads group 5 as the phone.
     */
    private val paybillPattern = Regex(
        """^\s*([A-Z0-9]{10})\s+Confirmed\.\s*on\s+\d{1,2}/\d{1,2}/\d{2,4}\s+at\s+\d{1,2}:\d{2}\s*(?:AM|PM)\s*\.?\s*Ksh\s*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)\s+received\s+from\s+(.+?)\s+(\+?254[17][0-9]{8}|0[17][0-9]{8})\.\s*Account\s+Number\s+(\+?254[17][0-9]{8}|0[17][0-9]{8})\s+New Utility balance is\s+Ksh""",
        RegexOption.IGNORE_CASE,
    )

    fun type(message: String): String? {
        // The literal spaces inside the patterns match exactly one space, so line breaks or double
        // spaces in the text must be collapsed first.
        val body = message.replace(Regex("\\s+"), " ")
        return when {
            pattern.find(body) != null -> "mpesa"
            tillPattern.find(body) != null -> "till"
            paybillPattern.find(body) != null -> "paybill"
            else -> null
        }
    }

    fun parse(message: String): ParsedPayment? {
        val body = message.replace(Regex("\\s+"), " ")
        val personal = pattern.find(body)
        val till = tillPattern.find(body)
        val paybill = paybillPattern.find(body)
        // The personal layout wins over till, and till wins over paybill, when more than one
        // matches.
        val match = personal ?: till ?: paybill ?: return null
        // "1,250.5" becomes 1250.50, then 125050; a value too large for a Long throws and yields
        // null.
        val minor = runCatching {
            BigDecimal(match.groupValues[2].replace(",", ""))
                .setScale(2, RoundingMode.UNNECESSARY)
                .movePointRight(2)
                .longValueExact()
        }.getOrNull() ?: return null
        // A zero amount is rejected.
        if (minor <= 0L) return null
        // The sender's phone sits in a different group for each message layout
        val number = match.groupValues[if (paybill != null) 5 else if (personal != null) 4 else 3].removePrefix("+")
        // "+254712345678" loses its plus, then its 254, giving "0712345678".
        val phone = if (number.startsWith("254")) "0" + number.drop(3) else number
        // The name is trimmed; the reference is uppercased, so a lower-case match from IGNORE_CASE
        // still yields one form.
        return ParsedPayment(
            match.groupValues[1].uppercase(),
            minor,
            phone,
            match.groupValues[if (personal != null || paybill != null) 3 else 4].trim(),
        )
    }
}
