/*
 * Decides whether a carrier SMS confirms a pending sale. A sample confirmation is turned into a
 * template with tokens, and the template is compiled into a cached regex. An incoming message
 * passes only if it names exactly the sale's phone, has no failure wording, has bundle sizes that
 * agree with the template, and has either success wording or a full template match. Time windows
 * measured from verificationStartedAt and the SIM slot narrow the sales that can match. The
 * remaining functions map carrier replies to sale statuses, build a duplicate key and keep a
 * capped SMS history.
 */
package com.draterex.app

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object VerificationPolicy {
    /**
     * 300,000 ms. An SMS must arrive within this time after verificationStartedAt to be a
     * candidate, and a retry keeps the earlier start time only inside it.
     */
    const val MATCH_WINDOW_MS = 5 * 60_000L
    /**
     * 86,400,000 ms. Failed, pending, review and queued sales still count as waiting for this long
     * after the start, and fulfilled sales stay observed for this long.
     */
    const val LATE_WATCH_MS = 24 * 60 * 60_000L
    const val STATUS = "Awaiting verification"
    /**
     * Starts with "Needs review", so waitingAt treats it as waiting for up to LATE_WATCH_MS.
     */
    const val AMBIGUOUS_STATUS = "Needs review: Safaricom confirmation matches multiple attempts"
    /**
     * Accepts 254 or +254 prefixes, a leading 0, or a bare nine digits starting with 7 or 1. The
     * digit lookarounds stop a match inside a longer run of digits.
     */
    private val phone = Regex("(?<!\\d)(?:\\+?254[17]\\d{8}|0[17]\\d{8}|[17]\\d{8})(?!\\d)")
    private val token = Regex("\\{(number|commission|amount[0-9]*|name|date|time|reference)\\}")
    private val positive = Regex("\\byou have (?:successfully )?(?:purchased|bought|gifted|activated|renewed|recommended)\\b|\\bsuccessfully (?:purchased|delivered|activated|renewed|recommended)\\b|\\brecommendation\\b.{0,100}\\bsubmitted successfully\\b|\\b(?:bundle|offer|package|purchase|subscription)\\b.{0,160}\\b(?:delivered|successful|successfully)\\b", RegexOption.IGNORE_CASE)
    /**
     * Any match makes confirmation reject the message, even if success wording is also present.
     */
    private val negative = Regex("\\b(?:failed|failure|unsuccessful|declined|cancelled|canceled|insufficient|reversed|pending|not (?:successful|purchased|delivered|completed)|cannot|could not|unable to|will (?:be|receive))\\b", RegexOption.IGNORE_CASE)
    private val patterns = ConcurrentHashMap<String, Pattern>()

    /**
     * Collapses every run of whitespace, including no-break spaces, to one space. It rewrites
     * "Ksh." or "KES" before a digit or an amount token as "Ksh ", so "KES1,000" becomes "Ksh
     * 1,000". Templates and bodies both pass through this before they are compared.
     */
    fun normal(text: String) = text.trim().replace(Regex("[\\s\u00A0\u202F]+")," ").replace(Regex("\\b(?:Ksh\\.?|KES)\\s*(?=[0-9]|\\{(?:commission|amount))",RegexOption.IGNORE_CASE),"Ksh ")

    // Turns a sample confirmation SMS into a template by replacing the variable parts with tokens.
    fun learn(sample: String): String {
        var s = normal(sample)
        // Phones are replaced before dates, times and amounts, so those later patterns only see
        // the text around "{number}".
        s = phone.replace(s, "{number}")
        s = Regex("\\b\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}\\b").replace(s, "{date}")
        s = Regex("\\b\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\s*[AP]M)?\\b", RegexOption.IGNORE_CASE).replace(s, "{time}")
        var amounts = 0
        // Inside the lambda, s is still the string being replaced, so match.range indexes into it.
        // "commission of 5" and "Ksh 5" after the word commission become {commission}. Other
        // amounts are numbered in order: {amount1}, {amount2}.
        s = Regex("(Ksh\\.?\\s*|KES\\s*|commission(?:\\s+of|\\s+is)?\\s+)([0-9][0-9,]*(?:\\.[0-9]{1,2})?)", RegexOption.IGNORE_CASE).replace(s) { match ->
            val before = s.substring((match.range.first - 80).coerceAtLeast(0), match.range.first)
            val isCommission = "commission" in before.lowercase() || "commission" in match.groupValues[1].lowercase()
            match.groupValues[1] + if (isCommission) "{commission}" else "{amount${++amounts}}"
        }
        // Matches 8 to 14 uppercase letters and digits with at least one of each. A word
        // containing a unit such as MB or MIN is kept, so "1000MINS" stays as it is.
        s = Regex("\\b(?=[A-Z0-9]{8,14}\\b)(?=[A-Z0-9]*[A-Z])(?=[A-Z0-9]*[0-9])[A-Z0-9]+\\b").replace(s) { match ->
            if (Regex("MB|GB|SMS|MIN|DAY|HOUR").containsMatchIn(match.value)) match.value else "{reference}"
        }
        // One to four letter words between customer/recipient/to/for and the number become {name},
        // so "to Jane Doe {number}" becomes "to {name} {number}".
        return Regex("((?:customer|recipient|to|for)\\s+)([\\p{L}]+(?:\\s+[\\p{L}]+){0,3})(\\s+\\{number\\})", RegexOption.IGNORE_CASE).replace(s) { "${it.groupValues[1]}{name}${it.groupValues[3]}" }
    }

    /**
     * Needs 20 to 2000 characters, at least one {number}, at most ten tokens and at least 15
     * letters outside tokens. No two tokens may be separated only by whitespace, except "{name}
     * {number}", and no stray brace may remain once the tokens are removed.
     */
    fun valid(template: String) = template.length in 20..2000 && token.findAll(template).toList().let { tokens ->
        tokens.any { it.groupValues[1] == "number" } && tokens.size <= 10 && token.replace(template, "").count { it.isLetter() } >= 15 &&
            !Regex("\\}\\s*\\{").containsMatchIn(template.replace("{name} {number}","name number")) && '{' !in token.replace(template,"") && '}' !in token.replace(template,"")
    }

    /**
     * A disabled profile always counts as ready.
     */
    fun ready(p: VerificationProfile) = !p.enabled || valid(p.template)
    fun trusted(sender: String) = sender.trim().equals("Safaricom", ignoreCase = true)
    private val quantity = Regex("\\b[0-9]+(?:\\.[0-9]+)?\\s*(?:mbs?|gbs?|sms|minutes?|mins?|hours?|hrs?|days?)\\b", RegexOption.IGNORE_CASE)
    /**
     * Lowercases each size and strips its spaces, so "1 GB" and "1GB" both give "1gb".
     */
    private fun quantities(text: String) = quantity.findAll(normal(text)).map { it.value.lowercase(Locale.ROOT).replace(Regex("\\s+"), "") }.toSet()

    private fun confirmation(sale: Sale, body: String): Boolean {
        // The checks run from cheapest to costliest, and the full template match is tried last.
        if (CarrierResult.isTechnicalProblem(body) || body.length > 4_000 || negative.containsMatchIn(normal(body))) return false
        val phones = phone.findAll(body).mapNotNull { CustomerPreferences.normalizePhone(it.value) }.toSet()
        // All distinct numbers in the body must equal exactly the sale's normalized phone. A body
        // with no phone, or with a second number, is rejected.
        if (phones != setOf(CustomerPreferences.normalizePhone(sale.payment.phone))) return false
        val expected = quantities(sale.verificationTemplate); val received = quantities(body)
        // Sizes are compared only when both sides have some. A template with "1GB" rejects a body
        // with "2GB", but a template with no sizes accepts any.
        if (expected.isNotEmpty() && received.isNotEmpty() && expected != received) return false
        return positive.containsMatchIn(normal(body)) || matches(sale.verificationTemplate, body, sale.payment.phone)
    }

    /**
     * Re-checks the stored SMS instead of trusting status alone.
     */
    fun confirmed(s: Sale) = s.verificationTemplate.isNotBlank() && s.status == "Fulfilled" && s.fulfilledAt > 0L && hasSavedSuccess(s)
    private val waiting = setOf(STATUS, "Advanced USSD started", "Express USSD started", "Needs review: interrupted USSD; delivery unknown")
    /**
     * Top-up children never wait. The statuses in waiting count at any age. Failed, Pending (any
     * case), "Needs review" and queued statuses count only for 0 to 24 h after the start, and a
     * start time later than now is excluded.
     */
    private fun waitingAt(sale: Sale, now: Long) = sale.verificationStartedAt > 0L && sale.topupParent.isBlank() && (sale.status in waiting ||
        (now - sale.verificationStartedAt in 0L..LATE_WATCH_MS &&
            (sale.status == "Failed" || sale.status.startsWith("Pending",true) || sale.status.startsWith("Needs review") || sale.status in setOf("Queued for Advanced USSD","Queued for Express USSD"))))
    fun waiting(s: Sale) = waitingAt(s, System.currentTimeMillis())
    fun observing(s: Sale) = waiting(s) || (s.status == "Fulfilled" && s.verificationStartedAt > 0L && System.currentTimeMillis() - s.verificationStartedAt in 0..LATE_WATCH_MS)

    /**
     * A retry on the same slot within 5 minutes keeps the old start time. With a start at
     * 1,000,000 ms and now at 1,200,000 ms, it returns 1,000,000. At now 1,400,000 ms it returns
     * now.
     */
    fun attemptStartedAt(previous: Sale, retry: Boolean, now: Long, slot: Int = previous.verificationSlot) =
        if (retry && previous.verificationStartedAt > 0L && slot == previous.verificationSlot && now - previous.verificationStartedAt in 0..MATCH_WINDOW_MS)
            previous.verificationStartedAt else now

    /**
     * With deferLive, only the SMS fields change: status is kept and fulfilledAt is 0. The
     * ambiguity flag is always cleared.
     */
    fun verified(s: Sale, body: String, now: Long, smsAt: Long = now, deferLive: Boolean = false) =
        s.copy(
            status = if (deferLive) s.status else "Fulfilled", fulfilledAt = if (deferLive) 0L else now,
            verificationMessage = body.take(4_000), verificationSmsAt = smsAt, verificationAmbiguous = false
        )

    /**
     * A fulfilled sale is left unchanged. A sale in a USSD-started state keeps its status but is
     * flagged. A failed sale keeps Failed. Any other sale gets AMBIGUOUS_STATUS without the flag.
     */
    fun holdAmbiguous(s: Sale) = if (s.status == "Fulfilled") s else if (s.status in setOf("Advanced USSD started","Express USSD started"))
        s.copy(verificationAmbiguous = true)
    else s.copy(status = if (s.status == "Failed") s.status else AMBIGUOUS_STATUS)

    /**
     * Because && binds tighter than ||, the last clause reads: status Fulfilled, or a "Needs
     * review" status whose retry kind is not a connection, timeout or service problem and whose
     * reply is not a Failure.
     */
    fun shouldWait(s: Sale, status: String, response: String) = s.verificationTemplate.isNotBlank() &&
        (s.source == "Sitelink" || CarrierResult.classify(response, s.payment.phone) != CarrierResult.Verdict.Success) &&
        (status == "Fulfilled" || status.startsWith("Needs review") && RetryPolicy.kind(status, response, s.payment.phone) !in setOf(RetryKind.Connection, RetryKind.Timeout, RetryKind.ServiceUnavailable) && CarrierResult.classify(response, s.payment.phone) != CarrierResult.Verdict.Failure)

    fun completion(s: Sale, status: String, response: String, now: Long): Sale {
        val verdict = CarrierResult.classify(response, s.payment.phone)
        // The first true branch wins. A non-Sitelink sale with a Fulfilled status and a Success
        // reply completes at once. A saved confirming SMS completes even without that. A Failure
        // reply fails only an ambiguous sale.
        val mapped = when {
            status == "Fulfilled" && verdict == CarrierResult.Verdict.Success && s.source != "Sitelink" -> "Fulfilled"
            verdict == CarrierResult.Verdict.Failure && s.verificationAmbiguous -> "Failed"
            hasSavedSuccess(s) -> "Fulfilled"
            s.verificationAmbiguous -> AMBIGUOUS_STATUS
            shouldWait(s, status, response) -> STATUS
            else -> status
        }
        // fulfilledAt is reset to 0 for every status other than Fulfilled, and the ambiguity flag
        // is always cleared.
        return s.copy(status = mapped,
            fulfilledAt = if (mapped == "Fulfilled") now else 0L,
            carrierResponse = response.take(2_000), verificationAmbiguous = false
        )
    }

    fun hasSavedSuccess(s: Sale) = s.verificationStartedAt > 0L && s.verificationMessage.isNotBlank() &&
        confirmation(s, s.verificationMessage)

    /**
     * A null sale allows a reply, because null != "Fulfilled" is true.
     */
    fun maySendReply(s: Sale?) = s?.status != "Fulfilled" && (s == null || !hasSavedSuccess(s))

    private data class Pattern(val regex: Regex, val fields: List<String>)

    // Compiles a template into a regex with one group per token; results are cached and the cache is reset past 64 entries.
    private fun pattern(template: String): Pattern {
        // A template at the 65th entry still gets cached. The whole cache is then dropped on the
        // next miss.
        patterns[template]?.let { return it }
        if (patterns.size > 64) patterns.clear()
        val fields = mutableListOf<String>()
        var last = 0
        val body = buildString {
            token.findAll(normal(template)).forEach { match ->
                append(Regex.escape(normal(template).substring(last, match.range.first)))
                fields += match.groupValues[1]
                append(when(match.groupValues[1]) {
                    "number" -> "((?:\\+?254[17]\\d{8}|0[17]\\d{8}|[17]\\d{8}))"
                    "date" -> "(\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4})"
                    "time" -> "(\\d{1,2}:\\d{2}(?::\\d{2})?(?: ?[AP]M)?)"
                    "reference" -> "([A-Z0-9-]{4,40})"
                    "name" -> "([\\p{L} .'-]{1,100})"
                    else -> "([0-9][0-9,.]{0,20})"
                })
                last = match.range.last + 1
            }
            append(Regex.escape(normal(template).substring(last)))
        }
        return Pattern(Regex(body, RegexOption.IGNORE_CASE), fields).also {
            // If another thread cached the same template first, its entry is returned so that all
            // callers share one Pattern.
            patterns.putIfAbsent(template, it)?.let { earlier -> return earlier }
        }
    }

    fun matches(template: String, body: String, customer: String): Boolean {
        if (!valid(template) || body.length > 4_000) return false
        val pattern = pattern(template)
        // The whole normalized body must match, not just part of it.
        val match = pattern.regex.matchEntire(normal(body)) ?: return false
        val expected = CustomerPreferences.normalizePhone(customer) ?: return false
        // Every {number} capture must normalize to the customer's phone. valid guarantees there is
        // at least one, so this check is never vacuously true.
        return pattern.fields.withIndex().filter { it.value == "number" }.all {
            CustomerPreferences.normalizePhone(match.groupValues[it.index + 1]) == expected
        }
    }

    fun candidates(
        sales: List<Sale>,
        sender: String,
        body: String,
        receivedAt: Long,
        slot: Int? = null
    ): List<Sale> {
        if (!trusted(sender)) return emptyList()
        val messageNumbers = phone.findAll(body)
            .mapNotNull { CustomerPreferences.normalizePhone(it.value) }
            .toSet()
        // A message naming zero phones, or two different ones, matches no sale.
        if (messageNumbers.size != 1) return emptyList()
        // A sale qualifies only if the SMS arrives 0 to 5 minutes after its start and the slot
        // agrees. A null slot, or a negative sale slot, accepts any slot.
        return sales.filter {
            (waitingAt(it, receivedAt) || it.status == "Fulfilled") &&
                it.verificationStartedAt > 0L &&
                receivedAt - it.verificationStartedAt in 0..MATCH_WINDOW_MS &&
                it.payment.phone in messageNumbers &&
                (slot == null || it.verificationSlot < 0 || slot == it.verificationSlot) &&
                confirmation(it, body)
        }
    }

    /**
     * Returns null when two or more sales match. It also returns null when the only match is no
     * longer waiting, for example because it is already Fulfilled.
     */
    fun select(
        sales: List<Sale>,
        sender: String,
        body: String,
        receivedAt: Long,
        slot: Int? = null
    ): Sale? = candidates(sales, sender, body, receivedAt, slot).singleOrNull()
        ?.takeIf { waitingAt(it, receivedAt) }

    /**
     * Sending times are cut to whole seconds, so 12,345 ms and 12,999 ms both give 12 and produce
     * the same 64-character hex key for the same sender and normalized body.
     */
    fun key(sender: String, body: String, sentAt: Long): String = MessageDigest.getInstance("SHA-256")
        .digest(("${sender.trim().uppercase(Locale.ROOT)}\n${normal(body)}\n${sentAt / 1_000}")
            .toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    fun selectCompleted(
        sales: List<Sale>,
        sender: String,
        body: String,
        receivedAt: Long,
        slot: Int? = null
    ): Sale? = candidates(sales, sender, body, receivedAt, slot).singleOrNull()
        ?.takeIf { it.status == "Fulfilled" && it.topupParent.isBlank() }

    fun additionalSms(s: Sale, body: String, smsAt: Long): Sale {
        // Formats the time in the device's default time zone.
        val stamp = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ROOT).format(Date(smsAt))
        // trim drops the leading blank lines when the history is empty. takeLast keeps the newest
        // 8,000 characters, so the oldest entries fall off the front.
        val history = (s.carrierSmsHistory + "\n\nSMS sent: $stamp\n${body.take(4_000)}")
            .trim().takeLast(8_000)
        return s.copy(carrierSmsHistory = history)
    }
}
