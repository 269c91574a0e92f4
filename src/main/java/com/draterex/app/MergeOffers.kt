/*
 * Loads stored rules, merges incoming offers through the transfer policy, with replace choosing
 * the mode, then saves and returns the result.
 */
package com.draterex.app

class MergeOffers(
    private val store: RuleStore,
    private val incoming: List<SharedOffer>,
    private val replace: Boolean
) {
    suspend operator fun invoke(): List<BundleRule> {
        val existing = store.load()
        val merged = OfferTransferPolicy.merge(existing, incoming, replace)
        store.save(merged, true)
        return merged
    }
}
