/*
 * Learns how to answer USSD prompts and replays those answers later. parse splits a screen into a
 * header and numbered options. learn turns one prompt and the reply that was sent into an
 * AdaptiveStep. resolve checks a new screen against a stored step and returns the reply to send,
 * or null. canonical normalizes text on both sides, so a step matches again when the customer's
 * number or the spacing differs.
 */
package com.draterex.app

import java.text.Normalizer

object AdaptiveMenu {
    data class Option(val number: String, val label: String)
    data class Menu(val header: String, val options: List<Option>)

    /**
     * ready passes this value to UssdTemplatePlan.from, and it is the value a phone step's reply
     * must stand for.
     */
    const val SAMPLE = "0700000000"

    // Numbered menu entry such as "1. Buy" or "2) 100MB"; group 1 is the option number
    private val marker = Regex(
        "(?m)(?:^\\s*|(?<=\\s))([0-9]{1,2})\\s*[:.)]\\s*" +
            "(?=[^\\s0-9]|[0-9]+\\s*(?:sms|mb|gb|minutes?|mins?|hours?|hrs?|ksh|kes)\\b)",
        RegexOption.IGNORE_CASE
    )

    // Drops button captions and fragments already contained in a longer fragment
    fun clean(fragments: List<String>): String {
        val controls = setOf("send", "reply", "submit", "tuma", "cancel", "ok", "ussd", "ussd code", "close", "dismiss")
        val unique = fragments.map { it.trim() }
            .filter { it.isNotEmpty() && it.lowercase() !in controls }
            .distinct()
        // A fragment inside a longer one is dropped, so ["Buy airtime", "Buy", "Send"] yields just
        // "Buy airtime".
        return unique
            .filterNot { item -> unique.any { other -> other != item && other.contains(item) } }
            .joinToString("\n")
    }

    // Masks the customer's number in its local and international forms, then normalizes spacing and case
    fun canonical(text: String, phone: String): String {
        // "+254712345678" becomes "0712345678", giving forms 0712345678, 254712345678 and
        // +254712345678; other lengths mask nothing.
        val digits = phone.filter(Char::isDigit).let { d ->
            if (d.startsWith("254")) "0" + d.drop(3) else d
        }
        val phones = if (digits.length == 10) listOf(digits, "254" + digits.drop(1), "+254" + digits.drop(1)) else emptyList()
        // Longest form first, so "+254…" is replaced whole rather than leaving a stray "+" after
        // the 254 form matches.
        val noPhone = phones.sortedByDescending { it.length }.fold(text) { value, item ->
            value.replace(Regex("(?<![0-9])" + Regex.escape(item) + "(?![0-9])"), "{customer}")
        }
        return Normalizer.normalize(noPhone, Normalizer.Form.NFKC)
            .lowercase()
            .replace(Regex("[\\p{Z}\\s]+"), " ")
            .replace(Regex("(?<=\\d) (?=(?:sms|mb|gb|minutes?|mins?|hours?|hrs?|days?)\\b)"), "")
            .replace(Regex("\\b(ksh|kes) (?=\\d)"), "$1")
            .trim()
    }

    fun parse(text: String): Menu {
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFKC).replace(Regex("\\p{Z}"), " ")
        val markers = marker.findAll(normalized).toList()
        // With no marker, the whole text is the header and there are no options.
        val header = normalized.take(markers.firstOrNull()?.range?.first ?: normalized.length).trim()
        val options = markers.mapIndexed { index, item ->
            val label = normalized.substring(
                item.range.last + 1,
                markers.getOrNull(index + 1)?.range?.first ?: normalized.length
            ).trim()
            Option(item.groupValues[1], label)
        }
        return Menu(header, options)
    }

    fun learn(text: String, reply: String, phone: String): AdaptiveStep? {
        // Prompts that mention a PIN, password or OTP are never learned.
        if (text.isBlank() || text.length > 6000 || sensitive(text)) return null
        val menu = parse(text)
        // The number itself is not stored; "BN" stands in, and resolve returns the live phone.
        if (reply == phone) return AdaptiveStep("phone", canonical(text, phone), "", "BN")
        if (reply == "#") return AdaptiveStep("literal", canonical(text, phone), "", reply)
        if (menu.options.isNotEmpty()) {
            // Duplicate option numbers make the reply ambiguous, so nothing is learned.
            if (menu.options.map { it.number }.distinct().size != menu.options.size) return null
            val option = menu.options.singleOrNull { it.number == reply } ?: return null
            val label = canonical(option.label, phone)
            // The label must be unique after canonicalizing, because resolve finds the option by
            // label, not by number.
            if (label.isBlank() || menu.options.count { canonical(it.label, phone) == label } != 1) return null
            return AdaptiveStep("menu", canonical(menu.header, phone), label, reply)
        }
        // Free-text replies are learned only for prompts asking for an amount, quantity or value.
        if (!Regex("\\b(amount|quantity|how many|enter value)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) return null
        return AdaptiveStep("literal", canonical(text, phone), "", reply)
    }

    fun resolve(step: AdaptiveStep?, text: String, phone: String): String? {
        if (step == null || text.isBlank() || text.length > 6000 || sensitive(text)) return null
        return when (step.kind) {
            "phone" -> phone.takeIf { canonical(text, phone) == canonical(step.prompt, phone) }
            "literal" -> step.reply.takeIf { canonical(text, phone) == canonical(step.prompt, phone) }
            "menu" -> {
                val menu = parse(text)
                if (canonical(menu.header, phone) != canonical(step.prompt, phone)) return null
                if (menu.options.map { it.number }.distinct().size != menu.options.size) return null
                // The option may have moved, e.g. from 2 to 3; its current number is returned.
                menu.options.singleOrNull { canonical(it.label, phone) == canonical(step.label, phone) }?.number
            }
            else -> null
        }
    }

    private fun sensitive(text: String) =
        Regex("\\b(pin|password|passcode|otp)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)

    /**
     * True for every step but the last, so trainingMaySend(2, 3) is false and a total of 0 allows
     * none.
     */
    fun trainingMaySend(index: Int, total: Int) = index in 0 until total - 1
}
