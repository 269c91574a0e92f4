/*
 * Sorts free-text USSD carrier responses into Success, Failure or Review verdicts and turns them
 * into status strings and prompt-closing decisions. The object builds its regex patterns once, and
 * classify runs them in a fixed order: failure and ambiguity checks on the whole text come first,
 * then success evidence from non-menu lines. A failure phrase therefore outranks any completion
 * phrase in the same response. Recipient numbers in the text must normalize, via
 * CustomerPreferences.normalizePhone, to the customer's number. terminalStatus,
 * mayCloseCompletedPrompt and isCompletedMorePage all depend on classify, while matchesSmsPurchase
 * and matchesSuccess compare whole confirmation texts on their own.
 */
package com.draterex.app

import java.math.BigDecimal
import java.math.RoundingMode

object CarrierResult {
    private val applicationError = Regex("\\berror\\s+from\\s+(?:the\\s+)?application\\b", RegexOption.IGNORE_CASE)
    private val technicalProblem = Regex(
        "\\b(?:technical|system|internal|unexpected)\\s+(?:error|problem|fault)\\b|\\bplease\\s+try\\s+again\\s+later\\b",
        RegexOption.IGNORE_CASE
    )

    // Notice prefix that may be present in stored responses; stripped by withoutTerminationNotice.
    private val legacyTerminationNotice =
        Regex("^\\s*Adaptive USSD: carrier ended before the trained path completed\\.\\s*", RegexOption.IGNORE_CASE)

    // Accept only the exact bundle-purchase completion page.
    private val approvedBundleCompletion = Regex(
        "^(?:(?:(?:USSD )?Response|Carrier info):?\\s+)?Thanks for choosing us\\. You['’]re the best! " +
            "Enjoy your bundle, stay connected, and keep shining! Kindly wait as we process your request\\.$",
        RegexOption.IGNORE_CASE,
    )

    // Asynchronous processing notice accepted as terminal evidence.
    private val processingNotice = Regex(
        "\\bkindly\\s+wait\\s+(?:as|while)\\s+we\\s+process\\b",
        RegexOption.IGNORE_CASE,
    )

    // An error while processing leaves the outcome unknown, so it goes to review.
    private val processingError = Regex(
        "\\b(?:there (?:was|is) an error (?:processing|while processing)|an error occurred)\\b",
        RegexOption.IGNORE_CASE,
    )
    // Approved Swahili completion for carrier flows that process asynchronously.
    private val approvedSwahili = Regex(
        "\\bTafadhali\\s+subiri\\s+tunaposhughulikia\\s+ombi\\s+lako\\s*[,!.]?\\s*Asante\\b[.!]?",
        RegexOption.IGNORE_CASE,
    )
    /**
     * classify tests this before any success pattern, so a response such as "Bundle purchase was
     * successful but SMS could not be sent" becomes Failure.
     */
    private val failures = Regex(
        "\\b(?:services? (?:(?:is|are) )?(?:(?:currently|temporarily) )?(?:unavailable|not available)|" +
            "failed|failure|unsuccessful|declined|cancelled|canceled|insufficient|" +
            "unable to|could not|cannot|not successful|not completed|not successfully|invalid request|invalid selection|invalid choice|invalid number)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * classify uses this only after every success check has failed, and terminalStatus uses it to
     * choose the pending review wording.
     */
    private val pending = Regex(
        "\\b(?:pending|being processed|in progress|please wait|" +
            "kindly\\s+wait\\s+(?:as|while)\\s+we\\s+process|" +
            "awaiting|request (?:has been |was |is )?(?:received|accepted|submitted)|" +
            "successfully (?:submitted|sent|received) (?:your |the |a )?request|" +
            "you will receive (?:a |an )?confirmation)\\b",
        RegexOption.IGNORE_CASE
    )

    // Use explicit completion phrases. A bare "successful" is too easy for a wrong menu
    // branch to contain and is safer as human review than an irreversible fulfillment.
    private val completed = Regex(
        "\\b(?:you (?:have |have been )?successfully (?:purchased|bought|subscribed|activated|renewed|transferred|sent|paid|received)|" +
            "(?:purchase|transaction|payment|transfer|subscription|activation|renewal|bundle purchase) (?:has been |was |is )?(?:successful|completed successfully)|" +
            "(?:successfully (?:purchased|activated|renewed|subscribed)|" +
            "(?:bundle|subscription|service) (?:has been |was |is )?(?:activated|renewed) successfully))\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Captures a number with a +254, 254 or 0 prefix, then 1 or 7, then eight digits, when it
     * follows "for", "to" or "number", for example "to 0712345678".
     */
    private val recipient = Regex(
        "\\b(?:for|to|number)\\s*[:]?\\s*(\\+?254[17][0-9]{8}|0[17][0-9]{8})\\b",
        RegexOption.IGNORE_CASE
    )

    // Recommendation confirmation; require the literal success wording, not merely the subject noun.
    private val recommendationSuccess = Regex(
        "\\brecommendation\\s+for\\s+(\\+?254[17][0-9]{8}|0[17][0-9]{8})\\s+(?:has\\s+been\\s+)?submitted\\s+successfully\\b",
        RegexOption.IGNORE_CASE,
    )

    // More-page proof is bound to the same recipient which was submitted.
    private val successfulRecommendation = Regex(
        "\\byou\\s+have\\s+successfully\\s+recommended\\s+(?:[^.!?]|(?<=\\d)\\.(?=\\d)){1,120}?\\s+" +
            "to\\s+(\\+?254[17][0-9]{8}|0[17][0-9]{8})\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Multiline mode lets this match a line holding only "98: More" anywhere in a multi-line page.
     */
    private val morePage = Regex("(?mi)^\\s*98\\s*:\\s*more\\s*$")

    // Closing sentence accepted as completion evidence.
    private val approvedThanks = Regex("\\bthank\\s+you\\s+for\\s+choosing\\s+Safaricom[.!](?:\\s|$)", RegexOption.IGNORE_CASE)

    // A predictive final sentence does not prove completion unless
    // an explicit success phrase above also proves what occurred.
    private val conditionalSuccess = Regex(
        "\\b(?:if|when|once)\\b[^.!?]{0,160}\\b(?:successful|successfully)\\b",
        RegexOption.IGNORE_CASE
    )

    /**
     * Matches a line that begins with one or two digits and then ':', '.' or ')'. classify drops
     * such lines from its evidence.
     */
    private val optionLine = Regex("^\\s*[0-9]{1,2}\\s*[:.)]")
    /**
     * Anchored at the start, with only an optional "Response" label allowed before it, so the
     * error has to open the prompt rather than appear later in it.
     */
    private val explicitErrorPrompt = Regex(
        "^(?:(?:USSD )?Response:?\\s+)?(?:" +
            "invalid (?:choice|selection|request|number)|" +
            "recommendation (?:has )?failed|" +
            "insufficient (?:airtime|balance|funds)|" +
            "connection (?:problem|error|failed)|" +
            "network (?:problem|error|unavailable)|" +
            "request (?:timeout|timed out)|" +
            "ussd (?:request )?(?:timeout|timed out)|" +
            "services? (?:(?:is|are) )?(?:(?:currently|temporarily) )?(?:unavailable|not available)" +
            ")\\b",
        RegexOption.IGNORE_CASE
    )

    // Exact SMS self-purchase confirmation: quantity, price and recipient.
    private val smsPurchase = Regex(
        "^You have successfully purchased\\s+([0-9]+)\\s+SMS at\\s+([0-9]+(?:\\.[0-9]{1,2})?)/-\\s+for\\s+(\\+?254[17][0-9]{8}|0[17][0-9]{8})\\.?$",
        RegexOption.IGNORE_CASE,
    )

    fun isApplicationError(response: String): Boolean = applicationError.containsMatchIn(response)
    /**
     * Whitespace runs are collapsed first so that a phrase split across lines still matches.
     */
    fun isTechnicalProblem(response: String): Boolean = technicalProblem.containsMatchIn(response.replace(Regex("\\s+"), " "))

    /**
     * The pattern is anchored with ^, so the notice is removed only when it leads the response.
     */
    fun withoutTerminationNotice(response: String): String = response.replaceFirst(legacyTerminationNotice, "")

    // Complete-shape matching prevents a broader carrier failure from being erased by the approved phrase.
    fun isApprovedBundleCompletion(response: String): Boolean =
        approvedBundleCompletion.matches(response.replace(Regex("\\s+"), " ").trim())

    /**
     * The bundle text must match the whole response, but the processing and Swahili notices count
     * anywhere in it.
     */
    private fun approvedTerminal(response: String): Boolean =
        isApprovedBundleCompletion(response) || processingNotice.containsMatchIn(response) || approvedSwahili.containsMatchIn(response)

    fun hasSuccessfulRecommendation(response: String, phone: String): Boolean {
        // A customer number that cannot be normalized never counts as proof.
        val expected = CustomerPreferences.normalizePhone(phone) ?: return false
        // The proof holds if any captured recipient normalizes to the same value as the customer's
        // number.
        return successfulRecommendation.findAll(response).any {
            CustomerPreferences.normalizePhone(it.groupValues[1]) == expected
        }
    }

    // Scrolling to another menu page is not a purchase; this page needs matching recommendation proof.
    fun isCompletedMorePage(response: String, phone: String): Boolean =
        morePage.containsMatchIn(response) && hasSuccessfulRecommendation(response, phone) &&
            classify(response, phone) == Verdict.Success

    fun classify(response: String, customerPhone: String): Verdict {
        // Failure and ambiguity checks use this collapsed full text, menu lines included.
        val text = response.replace(Regex("\\s+"), " ").trim()
        if (text.isBlank()) return Verdict.Review
        if (isApplicationError(text)) return Verdict.Failure
        // Negated outcomes such as "not completed" are caught here, before the completed pattern
        // can match on "completed".
        if (Regex("\\bnot\\s+(?:submitted|purchased|activated|completed|successful)\\b", RegexOption.IGNORE_CASE)
                .containsMatchIn(text)) return Verdict.Failure
        if (failures.containsMatchIn(text)) return Verdict.Failure
        if (isTechnicalProblem(text)) return Verdict.Failure
        // "An error occurred" is in no failure pattern, so it reaches this check and goes to
        // Review, not Failure.
        if (processingError.containsMatchIn(text)) return Verdict.Review
        // Without a normalizable customer number no response can reach Success.
        val expected = CustomerPreferences.normalizePhone(customerPhone) ?: return Verdict.Review
        // Even one mentioned recipient other than the customer sends the response to review. A
        // response that names no recipient passes this check.
        if (recipient.findAll(text).any {
                CustomerPreferences.normalizePhone(it.groupValues[1]) != expected
            }) return Verdict.Review
        // For example, "Once payment is successful you will get an SMS" returns Review here.
        if (conditionalSuccess.containsMatchIn(text)) return Verdict.Review

        // Menu labels such as "1: Just finished a job." are not completion evidence; remove the whole option line.
        val evidence = response.lineSequence().filterNot { line ->
            optionLine.containsMatchIn(line) ||
                (Regex("\\b(?:choose|select) an option\\b", RegexOption.IGNORE_CASE).containsMatchIn(line) &&
                    Regex("\\b[0-9]{1,2}\\s*[:.)]").containsMatchIn(line))
        }.joinToString(" ").replace(Regex("\\s+"), " ").trim()
        // Every success check reads the filtered evidence, so a menu label with success wording
        // cannot prove completion.
        if (hasSuccessfulRecommendation(evidence, customerPhone)) return Verdict.Success
        if (recommendationSuccess.containsMatchIn(evidence)) return Verdict.Success
        if (approvedTerminal(evidence)) return Verdict.Success
        if (approvedThanks.containsMatchIn(evidence)) return Verdict.Success
        if (completed.containsMatchIn(evidence)) return Verdict.Success
        // The raw response keeps its line breaks, so a numbered menu line such as "1. Buy" can be
        // found, while the other two checks use the collapsed text.
        val lacksTerminalEvidence = response.contains(Regex("(?m)^\\s*[0-9]{1,2}[.)]\\s+|\\b(?:select an option|choose an option|enter your (?:phone|number|pin)|reply with)\\b", RegexOption.IGNORE_CASE)) ||
            text.contains(Regex("\\b(?:if|when|once) you (?:have )?successfully\\b", RegexOption.IGNORE_CASE)) ||
            pending.containsMatchIn(text)
        if (lacksTerminalEvidence) return Verdict.Review
        // Only a bare result counts here: "Successful!" gives Success, but "Success, thanks" gives
        // Review.
        return if (Regex("(?:success|successful|completed successfully)[.!]?", RegexOption.IGNORE_CASE).matches(text)) Verdict.Success else Verdict.Review
    }

    /**
     * Any one of three signals is enough: an application error, a technical problem, or a known
     * error phrase at the start of the trimmed response.
     */
    fun mayCloseErrorPrompt(response: String): Boolean =
        isApplicationError(response) || isTechnicalProblem(response) ||
            explicitErrorPrompt.containsMatchIn(response.trim())

    fun terminalStatus(response: String, phone: String, stepsComplete: Boolean): String = when (classify(response, phone)) {
        Verdict.Failure -> "Failed"
        Verdict.Success -> "Fulfilled"
        // A pending phrase anywhere in the response overrides stepsComplete. Without one, a Review
        // is reported as "Failed" unless all steps were submitted.
        Verdict.Review -> if (response.replace(Regex("\\s+"), " ").contains(pending)) "Needs review: USSD response"
            else if (stepsComplete) "USSD steps submitted — carrier result needs review" else "Failed"
    }

    // Only a confirmed success outside training may be closed.
    fun mayCloseCompletedPrompt(response: String, phone: String, stepsComplete: Boolean, training: Boolean): Boolean =
        !training && classify(response, phone) == Verdict.Success

    fun matchesSmsPurchase(response: String, phone: String, expectedCostMinor: Long): Boolean {
        // The normalized response must match the full pattern exactly, with no text before or
        // after it.
        val match = smsPurchase.matchEntire(response.replace(Regex("\\s+"), " ").trim()) ?: return false
        val quantity = match.groupValues[1].toLongOrNull() ?: return false
        // Scale 2 with UNNECESSARY converts "5" to 500 and "5.5" to 550. An overflow throws inside
        // runCatching, and the method then returns false.
        val charged = runCatching {
            BigDecimal(match.groupValues[2]).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
        }.getOrNull() ?: return false
        // Quantity and charge must both be positive, and the charge must equal expectedCostMinor
        // exactly in minor units.
        return quantity > 0L && charged > 0L && charged == expectedCostMinor &&
            CustomerPreferences.normalizePhone(match.groupValues[3]) == CustomerPreferences.normalizePhone(phone)
    }

    // Keep matching conservative: only whitespace and letter case are normalized.
    private fun normalize(value: String): String =
        value.replace(Regex("\\s+"), " ").trim().lowercase()

    // "BN" in the expected text stands for the customer's phone number.
    fun matchesSuccess(response: String, expected: String, phone: String): Boolean {
        // "BN" is replaced with the raw phone before normalizing, so the phone's own format has to
        // appear in the response.
        val normalizedExpected = normalize(expected.replace("BN", phone))
        // An expected text under 12 characters never matches. A longer one must equal the response
        // once whitespace runs are collapsed and letters lowercased.
        return normalizedExpected.length >= 12 && normalize(response) == normalizedExpected
    }

    /**
     * Review stands for a result the code cannot confirm. terminalStatus reports it either as a
     * pending review, a submitted-steps review, or "Failed".
     */
    enum class Verdict { Success, Failure, Review }
}
