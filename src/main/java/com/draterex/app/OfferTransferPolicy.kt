/*
 * Checks shared offer rows against count, name, template and amount limits, and merges them into
 * existing bundle rules. validate either throws IllegalArgumentException or returns the same list.
 * merge validates first. For each offer, it adds a new enabled rule with a random UUID, or, when
 * replace is set, it overwrites the single existing rule with the same trimmed, case-insensitive
 * name and amount.
 */
package com.draterex.app

import java.util.UUID

/** Validates and merges shared offers; replacement touches only a single matching existing record. */
object OfferTransferPolicy {
    fun validate(rows: List<SharedOffer>): List<SharedOffer> {
        require(rows.size in 1..200) { "Transfer between 1 and 200 offers" }
        require(rows.all {
            // Length is counted after trimming, so "  " fails; amount must be 1..100,000,000,
            // while cost and commission may be 0.
            it.name.trim().length in 1..120 && isValidTemplate(it.ussdTemplate) &&
                it.amountMinor in 1..100_000_000L && it.costMinor in 0..100_000_000L &&
                it.commissionMinor in 0..100_000_000L
        }) { "Invalid offer details" }
        return rows
    }

    fun merge(current: List<BundleRule>, incoming: List<SharedOffer>, replace: Boolean): List<BundleRule> {
        validate(incoming)
        val merged = current.toMutableList()
        // Rules added earlier in this loop are searched too, so a repeated incoming offer matches
        // the first one and, with replace, overwrites it.
        incoming.forEach { offer ->
            val matches = merged.indices.filter {
                // Amount is part of the key: "Data 1GB" at 500 matches "data 1gb " at 500, but the
                // same name at 600 is added as a new rule.
                merged[it].name.trim().equals(offer.name.trim(), true) && merged[it].amountMinor == offer.amountMinor
            }
            // Throws even when replace is false; because merged is a local copy, current stays
            // unchanged and earlier changes are dropped.
            require(matches.size <= 1) { "Several existing offers match ${offer.name}; resolve duplicates first" }
            if (matches.isEmpty()) merged += BundleRule(
                UUID.randomUUID().toString(), offer.amountMinor, offer.ussdTemplate, true,
                costMinor = offer.costMinor, commissionMinor = offer.commissionMinor, name = offer.name.trim()
            )
            else if (replace) merged[matches.single()] = merged[matches.single()].copy(
                amountMinor = offer.amountMinor, ussdTemplate = offer.ussdTemplate, costMinor = offer.costMinor,
                commissionMinor = offer.commissionMinor, name = offer.name.trim()
            )
        }
        // Checked after all offers are applied, so the whole merge fails rather than returning a
        // partial list.
        require(merged.size <= 1000) { "Too many offers on this phone" }
        return merged
    }
}
