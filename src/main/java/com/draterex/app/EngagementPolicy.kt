/*
 * Runs a short customer conversation for a failed sale. begin marks the sale with the engagement
 * status, a contact phone and a thirty-minute window, and reply parses an incoming text into a
 * choice. find picks the one active sale that the text belongs to, and apply turns the choice into
 * an updated copy. Sales are never changed in place: each step returns a new copy, or null when
 * the reply cannot be acted on. active gates both find and apply.
 */
package com.draterex.app

object EngagementPolicy {
    const val STATUS = "Engage customer"
    /**
     * Thirty minutes if now is in milliseconds: 30 × 60,000 = 1,800,000.
     */
    const val DURATION = 30 * 60_000L

    sealed interface Reply {
        data object AskNumber : Reply
        data object Tomorrow : Reply
        data object Topup : Reply
        data class Number(val phone: String) : Reply
    }

    /**
     * A sale counts only while its status is STATUS, its expiry is still ahead of now, and it is
     * waiting in one of the three open states; the redirected, scheduled and review states all end
     * it.
     */
    fun active(sale: Sale, now: Long) =
        sale.status == STATUS && sale.engagementExpiresAt > now &&
            sale.engagementState in setOf("choice", "number", "topup")

    fun reply(text: String): Reply? {
        // Only the exact texts 1, 2 and 3, after trimming, are menu choices. Any other text has
        // its spaces and hyphens stripped and is tried as a phone, so "0700 000-000" is passed on
        // as "0700000000". Text that normalizePhone rejects gives null.
        return when (text.trim()) {
            "1" -> Reply.AskNumber
            "2" -> Reply.Tomorrow
            "3" -> Reply.Topup
            else -> CustomerPreferences.normalizePhone(text.trim().replace(Regex("[\\s-]"), ""))?.let(Reply::Number)
        }
    }

    fun contact(sale: Sale) = sale.engagementPhone.ifBlank { sale.payment.phone }

    fun find(sales: List<Sale>, sender: String, now: Long): Sale? {
        val phone = CustomerPreferences.normalizePhone(sender) ?: return null
        // singleOrNull yields null when two active sales share the contact, so an ambiguous sender
        // gets no match rather than the first one found.
        return sales.filter { active(it, now) && contact(it) == phone }.singleOrNull()
    }

    fun begin(sale: Sale, response: String, now: Long) = sale.copy(
        status = STATUS,
        carrierResponse = response.take(2000),
        retryDueAt = 0,
        engagementPhone = contact(sale),
        engagementState = "choice",
        engagementExpiresAt = now + DURATION,
        engagementCount = sale.engagementCount + 1,
        engagementHistory = "${sale.engagementHistory}\nCustomer invited: $now".trim().takeLast(6000),
    )

    fun apply(sale: Sale, reply: Reply, rule: BundleRule?, queued: String, now: Long, blocked: Set<String>): Sale? {
        if (!active(sale, now)) return null
        // Once a top-up has been merged into this order, only another top-up choice is accepted.
        if (sale.engagementState == "topup" && sale.topupMinor > 0 && reply != Reply.Topup) return null
        return when (reply) {
            Reply.AskNumber -> sale.takeIf { it.engagementState == "number" }
                ?: sale.copy(
                    engagementState = "number",
                    engagementHistory = "${sale.engagementHistory}\nCustomer selected another number.".takeLast(6000),
                )
            is Reply.Number -> {
                if (rule == null || !rule.enabled || !isValidTemplate(rule.ussdTemplate) || reply.phone in blocked) return null
                sale.copy(
                    payment = sale.payment.copy(phone = reply.phone),
                    ussd = rule.ussdTemplate.replace("BN", reply.phone),
                    status = queued,
                    retryDueAt = 0,
                    offerRetryCount = 0,
                    retryKind = "",
                    engagementState = "redirected",
                    engagementExpiresAt = 0,
                    engagementHistory = "${sale.engagementHistory}\nCustomer supplied number: ${reply.phone}".takeLast(6000),
                    customerScheduled = false,
                    retryAttempts = emptyMap(),
                )
            }
            Reply.Tomorrow -> {
                if (rule == null || !rule.enabled) return null
                sale.copy(
                    status = "Auto rescheduled",
                    retryDueAt = 0,
                    customerScheduled = true,
                    rescheduleDueAt = ReschedulePolicy.nextDay(now, rule.rescheduleMinuteOfDay),
                    rescheduleHistory = "${sale.rescheduleHistory}\nCustomer requested tomorrow.".trim().takeLast(6000),
                    engagementState = "scheduled",
                    engagementExpiresAt = 0,
                    engagementHistory = "${sale.engagementHistory}\nCustomer selected tomorrow.".takeLast(6000),
                )
            }
            Reply.Topup -> if (sale.engagementState == "topup") sale else sale.copy(
                engagementState = "topup",
                topupStartedAt = now,
                engagementHistory = "${sale.engagementHistory}\nCustomer chose top-up: $now".takeLast(6000),
            )
        }
    }
}
