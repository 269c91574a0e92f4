/*
 * Starts a disabled-offer top-up engagement only when replies are enabled overall, for the
 * disabled kind and for disabled top-ups, and automatic replies can be sent. The alternative comes
 * from a configured mapping from offer to rule.
 */
package com.draterex.app

import android.content.Context

object DisabledOfferReplies {
    fun prepare(c: Context, sale: Sale, active: List<Sale>): Sale {
        if (sale.status != "Disabled offer") return sale
        val settings = ReplySettings(c)
        if (!(settings.enabled() && settings.enabled(ReplyKind.Disabled) && settings.disabledTopups() &&
                AutomaticReplies.canSend(c))) return sale
        val id = settings.disabledAlternatives()[sale.offerId] ?: return sale
        // If the mapped id is missing from the stored rules or appears more than once, the sale is
        // returned unchanged.
        val alternative = RuleStore(c).load().singleOrNull { it.id == id } ?: return sale
        return DisabledOfferPolicy.begin(sale, alternative, System.currentTimeMillis(), active, CustomerPreferences.blocked(c))
    }
}
