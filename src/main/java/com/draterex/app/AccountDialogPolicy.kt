/*
 * Reads the visible labels of a dialog. It drops button and heading text, checks for a close-only
 * button set, and pulls a phone number or a known account result from the text that is left. The
 * number check and both titleless checks depend on content's filtering.
 */
package com.draterex.app

import java.util.Locale

object AccountDialogPolicy {
    private val controls = setOf("ok", "done", "dismiss", "close", "cancel", "send", "reply", "submit", "tuma", "ussd", "ussd response", "carrier info")

    fun closeLabel(label: String) = label.trim().lowercase(Locale.ROOT) in setOf("ok", "done", "dismiss", "close")

    /**
     * Labels are trimmed, blank and control labels are dropped ignoring case, and duplicates are
     * removed. The rest is joined by newlines and cut to 8192 characters.
     */
    fun content(labels: List<String>) = labels.map(String::trim)
        .filter { it.isNotEmpty() && it.lowercase(Locale.ROOT) !in controls }
        .distinct()
        .joinToString("\n")
        .take(8192)

    /**
     * The regex must match the whole text, such as "Your number is 0712345678.". It accepts
     * 254-prefixed, 0-prefixed or bare nine-digit forms and returns whatever TokenPhone.parse
     * gives for the captured digits.
     */
    fun number(text: String) = Regex("""(?i)^\s*your\s+(?:phone\s+)?number\s+is\s*:?\s*(\+?254[17][0-9]{8}|0[17][0-9]{8}|[17][0-9]{8})[.\s]*$""")
        .matchEntire(text)
        ?.groupValues
        ?.get(1)
        ?.let(TokenPhone::parse)

    fun titlelessNumber(labels: List<String>, editable: Boolean, hidden: Boolean) =
        !editable && !hidden && labels.any(::closeLabel) && number(content(labels)) != null

    fun titlelessAccountResult(labels: List<String>, editable: Boolean, hidden: Boolean): Boolean {
        // The dialog must be read-only, visible and have a close button. It then counts unless the
        // text has no number, no airtime balance and a "review" response state.
        if (editable || hidden || labels.none(::closeLabel)) return false
        val text = content(labels)
        return !(number(text) == null &&
            AirtimeBalanceParser.parse(text) == null &&
            TokenPaymentPolicy.responseState(text) == "review")
    }

    /**
     * A dialog showing only "OK" matches. "OK" plus any other label does not.
     */
    fun closeContainer(labels: List<String>, expected: String, editable: Boolean, hidden: Boolean) =
        closeLabel(expected) &&
            !editable &&
            !hidden &&
            labels.map(String::trim).filter(String::isNotEmpty).let { visible ->
                visible.isNotEmpty() && visible.all { it.equals(expected.trim(), true) }
            }
}
