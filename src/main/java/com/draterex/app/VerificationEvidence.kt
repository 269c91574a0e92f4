/*
 * Builds the evidence text for a verification: optional extra messages first, then the
 * confirmation SMS with its send time, then the USSD response, all cut to a length limit.
 */
package com.draterex.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object VerificationEvidence {
    fun display(
        sms: String,
        ussd: String,
        limit: Int,
        smsAt: Long = 0,
        additional: String = ""
    ): String {
        val extra = additional.takeIf(String::isNotBlank)?.let { "Additional Safaricom messages:\n$it\n\n" }.orEmpty()
        // A non-positive smsAt leaves out the time line, and the time is formatted in the default
        // time zone.
        val time = if (smsAt > 0L) {
            "SMS sent: " + SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ROOT).format(Date(smsAt)) + "\n"
        } else ""
        // With a blank SMS, only the raw USSD text is kept, with no headings.
        val item = if (sms.isBlank()) ussd else buildString {
            append("Safaricom confirmation:\n")
            append(time).append(sms)
            append("\n\nUSSD response:\n")
            append(ussd.ifBlank { "No USSD response recorded." })
        }
        // Cutting keeps the start, so long extra messages can push out the confirmation.
        return (extra + item).take(limit)
    }
}
