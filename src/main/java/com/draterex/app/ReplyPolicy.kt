/*
 * Decides whether a change to a Sale should send an automatic reply, builds a string key for that
 * reply, and fills in its text. event filters by source and looks for a few special transitions
 * first. It then maps both the before and after sale through outcome and drops the reply when
 * nothing relevant changed. key builds the identifier from the reference, the kind and a stage
 * part. render fills {placeholders} in a template from the sale.
 */
package com.draterex.app

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReplyPolicy {
    /**
     * The first matching branch wins, so a Failed sale whose response FallbackPolicy flags becomes
     * AlreadyRecommended, not Failed. A result of null means no reply.
     */
    private fun outcome(
        sale: Sale,
        rules: List<BundleRule>,
        outsideHoursEnabled: Boolean,
    ): ReplyKind? = when {
        // A sale with unknown delivery gets no reply, before any other check.
        sale.status == "Needs review: interrupted USSD; delivery unknown" -> null

        sale.status == "Fulfilled" -> ReplyKind.Successful

        sale.status == "Unavailable offer: outside available hours" ->
            if (outsideHoursEnabled) ReplyKind.OutsideHours else ReplyKind.Unavailable

        // When outsideHoursEnabled is false, this branch fails and the next one gives Scheduled.
        sale.status == "Auto rescheduled" && sale.accessRescheduled && outsideHoursEnabled ->
            ReplyKind.OutsideHours

        sale.status == "Auto rescheduled" -> ReplyKind.Scheduled

        // A queued sale counts only once a retry time is set. A Connection retry counts only when
        // offerRetryCount is exactly 2, so a Connection retry with count 1 falls through.
        sale.status.startsWith("Queued") &&
            sale.retryDueAt > 0 &&
            (sale.retryKind != "Connection" || sale.offerRetryCount == 2) ->
            ReplyKind.Scheduled

        sale.status == "Failed" &&
            FallbackPolicy.alreadyRecommended(sale.carrierResponse, sale.payment.phone) ->
            ReplyKind.AlreadyRecommended
        sale.status == "Failed" -> ReplyKind.Failed

        // The match ignores case, so "Paused by user" and "STOPPED" both match.
        sale.status.contains("paused", true) || sale.status.contains("stopped", true) -> ReplyKind.Paused

        DisabledOfferPolicy.reply(sale) -> ReplyKind.Disabled

        TransactionCategories.category(sale, rules) == "Unavailable" ->
            ReplyKind.Unavailable

        else -> null
    }

    fun event(
        before: Sale?,
        after: Sale,
        rules: List<BundleRule>,
        outsideHoursEnabled: Boolean = false,
        alternativeEnabled: Boolean = false,
    ): ReplyEvent? {
        // Top-up child sales get no reply. Only incoming-payment SMS sales qualify, plus Pilot
        // Relay sales that DisabledOfferPolicy.reply accepts.
        if (after.topupParent.isNotBlank()) return null
        if (!after.source.startsWith("Incoming payment SMS") &&
            !(after.source == "Pilot Relay" && DisabledOfferPolicy.reply(after))
        ) return null

        // This fires only on the transition where the alternative name goes from blank to set. A
        // null before fails the == true test.
        if (alternativeEnabled &&
            after.accessAlternativeFromName.isNotBlank() &&
            before?.accessAlternativeFromName?.isBlank() == true &&
            after.status.startsWith("Queued")
        ) return ReplyEvent(ReplyKind.AlternativeOffer, after)
        // The smart cast needs before to be non-null and false. The reply shows the fallback
        // response and the offer name from before the fallback.
        if (after.fallbackAttempted && before?.fallbackAttempted == false) {
            return ReplyEvent(
                ReplyKind.AlreadyRecommended,
                after.copy(
                    carrierResponse = after.fallbackResponse,
                    offerName = before.offerName,
                )
            )
        }

        val kind = outcome(after, rules, outsideHoursEnabled) ?: return null
        // A repeat of the same kind is dropped. For Scheduled, a new due time still replies:
        // retryDueAt going from 1000 to 2000 produces a second event.
        if (before != null &&
            outcome(before, rules, outsideHoursEnabled) == kind &&
            (kind != ReplyKind.Scheduled ||
                (before.rescheduleDueAt == after.rescheduleDueAt && before.retryDueAt == after.retryDueAt))
        ) return null
        return ReplyEvent(kind, after)
    }

    fun key(event: ReplyEvent): String {
        val sale = event.sale
        // Scheduled keys follow the due times, as in event. The "once" kinds get one key per
        // reference. Other kinds change with any counter, so reference abc1 failing after counts
        // 1, 2, 0 gives "ABC1:Failed:1:2:0".
        val stage = when (event.kind) {
            ReplyKind.Scheduled ->
                "${sale.rescheduleDueAt}:${sale.retryDueAt}"
            ReplyKind.Paused,
            ReplyKind.Unavailable,
            ReplyKind.Disabled,
            ReplyKind.OutsideHours,
            ReplyKind.AlternativeOffer ->
                "once"
            else ->
                "${sale.rescheduleCount}:${sale.offerRetryCount}:${sale.engagementCount}"
        }
        return "${sale.payment.reference.uppercase()}:${event.kind.name}:$stage"
    }

    fun render(template: String, sale: Sale): String {
        // With no alternative id to name, a template using top-up or alternative placeholders is
        // replaced by the Disabled default.
        val effectiveTemplate = if (
            DisabledOfferPolicy.reply(sale) &&
            sale.disabledAlternativeId.isBlank() &&
            (
                template.contains("{topup_amount}") ||
                    template.contains("{alternative_offer}")
                )
        ) ReplyKind.Disabled.defaultTemplate else template
        // The reschedule time wins over the retry time. If both are 0, scheduled_time renders as
        // "later".
        val due = sale.rescheduleDueAt.takeIf { it > 0 }
            ?: sale.retryDueAt
        // The name falls back to the phone number. firstName keeps the first word, so "  Ann Lee "
        // gives "Ann".
        val name = sale.payment.customerName.trim()
            .ifBlank { sale.payment.phone }
        val firstName = name
            .split(Regex("\\s+"))
            .first()
        // Uses fulfilledAt, then recordedAt, skipping null or non-positive values, and falls back
        // to the current time.
        val date = Date(
            sale.fulfilledAt?.takeIf { it > 0 }
                ?: sale.recordedAt?.takeIf { it > 0 }
                ?: System.currentTimeMillis()
        )
        // topup_amount never goes below zero. amount scales minor units by two decimals, so 1250
        // becomes "12.50".
        val values = mapOf(
            "alternative" to DisabledOfferPolicy.instruction(sale),

            "topup_amount" to EngagementTopup.money(
                (sale.disabledAlternativeAmount - sale.orderAmountMinor).coerceAtLeast(0)
            ),

            "requested_offer" to sale.accessAlternativeFromName.ifBlank { sale.offerName },

            "alternative_offer" to sale.accessAlternativeFromName.let { requested ->
                if (requested.isNotBlank()) sale.offerName else sale.disabledAlternativeName
            },

            "name" to name,
            "firstname" to firstName,
            "firstName" to firstName,
            "txnId" to sale.payment.reference,
            "phone" to sale.payment.phone,
            "offer" to sale.offerName.ifBlank { "offer" },
            "amount" to BigDecimal.valueOf(sale.orderAmountMinor, 2).toPlainString(),
            "reference" to sale.payment.reference,
            "response" to sale.carrierResponse.take(200),
            "time" to SimpleDateFormat("HH:mm", Locale.getDefault()).format(date),
            "date" to SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date),
            "scheduled_time" to if (due > 0) SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(
                Date(due)
            ) else "later"
        )
        // Unknown placeholders stay as typed. Names may contain only letters and underscores. The
        // result is trimmed and cut to 800 characters.
        return Regex("\\{([A-Za-z_]+)\\}").replace(effectiveTemplate) { match ->
            values[match.groupValues[1]] ?: match.value
        }.trim().take(800)
    }
}
