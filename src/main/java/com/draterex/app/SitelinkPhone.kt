/*
 * A device record that resolves bundle rules to its offers.
 */
package com.draterex.app

internal data class SitelinkPhone(val id: String, val name: String, val state: String, val seen: Long, val offers: List<SitelinkTargetOffer>) {
  /**
   * Matches on id and amount first, then on the trimmed name ignoring case. Several matches count
   * as none.
   */
  fun target(rule: BundleRule) = offers.singleOrNull { it.id == rule.id && it.amountMinor == rule.amountMinor } ?: offers.singleOrNull { it.name.trim().equals(rule.name.trim(), ignoreCase = true) && it.amountMinor == rule.amountMinor }
}
