/*
 * Turns a sale stuck on a disabled offer into a customer engagement that asks for a top-up to a
 * dearer alternative rule. begin checks whether the sale qualifies. It then stamps the
 * alternative's id, amount, name and template onto the sale and sets a deadline of the next
 * midnight in AccessDuration.zone. Later, target must match a rule on all four stamped values, so
 * a rule edited after the invitation no longer resolves. reply and instruction decide whether and
 * how the customer is answered.
 */
package com.draterex.app

import java.time.Instant

object DisabledOfferPolicy {
    const val STATUS = "Disabled offer"
    /**
     * Gives the start of the next calendar day in the zone. A time of 23:59 gives the midnight one
     * minute later, while exactly 00:00 gives the midnight 24 hours later.
     */
    fun midnightAfter(now: Long): Long {
        val tomorrow = Instant.ofEpochMilli(now).atZone(AccessDuration.zone).toLocalDate().plusDays(1)
        return tomorrow.atStartOfDay(AccessDuration.zone).toInstant().toEpochMilli()
    }
    // Only an unambiguous match counts; several matching rules yield null.
    fun target(sale: Sale, rules: List<BundleRule>, now: Long): BundleRule? = rules.filter {
        it.id == sale.disabledAlternativeId && it.enabled && it.amountMinor == sale.disabledAlternativeAmount &&
            it.name == sale.disabledAlternativeName && it.ussdTemplate == sale.disabledAlternativeTemplate &&
            isValidTemplate(it.ussdTemplate) && AccessDuration.available(it.access, now)
    }.singleOrNull()
    fun begin(sale: Sale, alternative: BundleRule, now: Long, active: List<Sale>, blocked: Set<String>): Sale {
        // The sale comes back unchanged unless it is still in disabled status, its phone is not
        // blocked, and the alternative is enabled, strictly dearer, has a valid template and is
        // available now.
        if (sale.status != STATUS || sale.payment.phone in blocked || !alternative.enabled ||
            alternative.amountMinor <= sale.orderAmountMinor || !isValidTemplate(alternative.ussdTemplate) ||
            !AccessDuration.available(alternative.access, now)
        ) return sale
        // Only these automatic sources qualify. A sale whose contact already has an active
        // engagement in the given list is also skipped, so the list never gains a second one for
        // that contact.
        val automatic = sale.source.startsWith("Incoming payment SMS") || sale.source == "Pilot Relay" || sale.source == "Sitelink"
        if (!automatic || active.any { EngagementPolicy.active(it, now) && EngagementPolicy.contact(it) == EngagementPolicy.contact(sale) }) {
            return sale
        }
        // With an order of 1900 and an alternative of 2000, the customer is asked to add the 100
        // difference as formatted by EngagementTopup.money. The history keeps only its last 6000
        // characters.
        return sale.copy(
            status = "Engage customer", engagementPhone = sale.payment.phone, engagementState = "topup",
            engagementExpiresAt = midnightAfter(now), engagementCount = sale.engagementCount + 1,
            engagementHistory = "${sale.engagementHistory}\nDisabled offer: customer invited to add Ksh ${
                EngagementTopup.money(alternative.amountMinor - sale.orderAmountMinor)
            } for ${alternative.name}.".takeLast(6000),
            topupStartedAt = now,
            disabledAlternativeId = alternative.id, disabledAlternativeAmount = alternative.amountMinor,
            disabledAlternativeName = alternative.name, disabledAlternativeTemplate = alternative.ussdTemplate
        )
    }
    fun reply(sale: Sale) = sale.status == STATUS || (sale.status == "Engage customer" && sale.disabledAlternativeId.isNotBlank())
    /**
     * Without a stamped alternative that is dearer than the order, the text falls back to a plain
     * contact request.
     */
    fun instruction(sale: Sale) = if (sale.disabledAlternativeId.isNotBlank() && sale.disabledAlternativeAmount > sale.orderAmountMinor) {
        "Add Ksh ${EngagementTopup.money(sale.disabledAlternativeAmount - sale.orderAmountMinor)} from the same number before midnight (Nairobi time) to get ${sale.disabledAlternativeName}."
    } else "Please contact us."
}
