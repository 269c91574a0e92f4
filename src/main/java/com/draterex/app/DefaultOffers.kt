/*
 * Holds a built-in list of bundle rules and appends to a saved list any of them it lacks. Saved
 * rules keep their order and come first, and the built-in rules never replace them.
 */
package com.draterex.app

object DefaultOffers {
    val rules = listOf(
        BundleRule("default-180-19", 1900, "*180*5*2*BN*1*1#", costMinor = 1900, name = "1GB 1hr"),
        BundleRule("default-180-20", 2000, "*180*5*2*BN*2*1#", costMinor = 2000, name = "250MB 24hrs"),
        BundleRule("default-180-49", 4900, "*180*5*2*BN*4*1#", costMinor = 4900, name = "400MB 7days"),
        BundleRule("default-180-99", 9900, "*180*5*2*BN*5*1#", costMinor = 9900, name = "1.5GB 24hrs"),
        BundleRule("default-180-55", 5500, "*180*5*2*BN*6*1#", costMinor = 5500, name = "1GB till midnight"),
        BundleRule("default-180-50", 5000, "*180*5*2*BN*7*1#", costMinor = 5000, name = "1.5GB 3hrs")
    )

    fun merge(existing: List<BundleRule>): List<BundleRule> {
        val existingAmounts = existing.map { it.amountMinor }.toSet()
        val existingIds = existing.map { it.id }.toSet()
        val missing = rules.filter {
            // A default is added only when neither its amount nor its id is already saved. For
            // example, a saved rule at 1900 under another id keeps default-180-19 out. Duplicates
            // already in the saved list are left as they are.
            it.amountMinor !in existingAmounts && it.id !in existingIds
        }
        return existing + missing
    }
}
