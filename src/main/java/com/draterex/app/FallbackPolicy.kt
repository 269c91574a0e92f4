package com.draterex.app

object FallbackPolicy {
    /**
     * Chooses the next queued sale. Each priority class is tried in turn; the first candidate found
     * decides the result, and it is returned only if its status matches [queued].
     */
    fun nextQueued(sales: List<Sale>, queued: String, now: Long = System.currentTimeMillis()): Sale? {
        // Fresh dial-pad resumes that have never been retried or sent to fallback go first, oldest
        // recordedAt first.
        val fresh = sales
            .filter {
                it.source == "Dial pad" &&
                    it.resumePriority &&
                    it.retryCount == 0 &&
                    !it.fallbackAttempted &&
                    it.retryDueAt <= now &&
                    (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD")
            }
            .minByOrNull(Sale::recordedAt)
        // A candidate whose status differs from [queued] yields null rather than falling through.
        // For example, a fresh Express sale blocks an Advanced request.
        if (fresh != null) return fresh.takeIf { it.status == queued }

        // Due connection retries come next.
        sales.asReversed().firstOrNull {
            // The range 1..now excludes zero, so sales never scheduled for retry do not match. The
            // reversed scan means the last listed match wins.
            it.retryKind == "Connection" &&
                it.retryDueAt in 1..now &&
                (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD")
        }?.let { return if (it.status == queued) it else null }

        sales.asReversed().firstOrNull {
            it.fallbackAttempted && it.retryDueAt <= now &&
                (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD")
        }?.let { return if (it.status == queued) it else null }

        // Remote-priority work goes ahead of ordinary resumed and retried sales.
        sales.asReversed().firstOrNull {
            it.remotePriority && it.retryDueAt <= now &&
                (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD")
        }?.let { return if (it.status == queued) it else null }

        sales.asReversed().firstOrNull {
            it.resumePriority &&
                    it.retryDueAt <= now &&
                    (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD")
        }?.let { return if (it.status == queued && it.retryDueAt <= now) it else null }

        // Any due retry, then any due sale with the queued status.
        sales.asReversed().firstOrNull {
            it.retryDueAt in 1..now &&
                (it.status == "Queued for Advanced USSD" || it.status == "Queued for Express USSD")
        }?.let { return if (it.status == queued) it else null }
        // A retryDueAt of 0 counts as due here.
        return sales.asReversed().firstOrNull { it.status == queued && it.retryDueAt <= now }
    }

    /**
     * Recognizes a carrier "already recommended" response. Conditional, negated, error and
     * successful-recommendation wording is rejected, and every phone number in the text must be
     * the customer's.
     */
    fun alreadyRecommended(response: String, phone: String): Boolean {
        // Whitespace is collapsed so phrases split across line breaks still match.
        val text = response.replace(Regex("\\s+"), " ").trim()
        if (!"\\balready (?:been )?recommended\\b".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            return false
        }
        // Conditional wording anywhere rejects the text, even when it is away from the phrase.
        if ("\\b(?:if|when|once)\\b|\\bnot (?:already )?recommended\\b"
                .toRegex(RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            return false
        }
        if ("\\b(?:insufficient|invalid|cancelled|canceled|unable to|could not|cannot|pending|please wait)\\b"
                .toRegex(RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            return false
        }
        // Wording that reports a new successful recommendation is not treated as "already".
        if (CarrierResult.hasSuccessfulRecommendation(text, phone) &&
            CarrierResult.classify(response, phone) == CarrierResult.Verdict.Success
        ) return false
        // A customer phone that cannot be normalized rejects the response.
        val number = CustomerPreferences.normalizePhone(phone) ?: return false
        // Text with no phone number passes, because all() on an empty sequence is true.
        return Regex("\\b(?:254[17][0-9]{8}|0[17][0-9]{8})\\b")
            .findAll(text)
            .all { CustomerPreferences.normalizePhone(it.value) == number }
    }

    /** Returns the single enabled rule with the target id, distinct from the sale's own rule, or null. */
    fun alternative(sale: Sale, response: String, targetId: String, rules: List<BundleRule>): BundleRule? {
        if (sale.fallbackAttempted || !alreadyRecommended(response, sale.payment.phone)) return null
        val matched = ManualOrder.matchedRule(sale, rules) ?: return null
        // A rule that reschedules itself gets no alternative.
        if (matched.autoReschedule) return null
        val eligible = rules.filter { it.id != matched.id && it.enabled && isValidTemplate(it.ussdTemplate) }
        // Null when the target is missing, disabled, has an invalid template, is the matched rule,
        // or shares its id with another eligible rule.
        return eligible.singleOrNull { it.id == targetId }
    }
}
