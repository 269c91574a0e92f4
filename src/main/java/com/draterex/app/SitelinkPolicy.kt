/*
 * Validates shop-setup input and derives values from it: normalized payout numbers, a name
 * reference and a shop link. error runs its checks in a fixed order and returns the first message,
 * or null when all checks pass.
 */
package com.draterex.app

import java.text.Normalizer

internal object SitelinkPolicy {
  val categories = listOf("Data", "Minutes", "SMS")
  /**
   * Strips a leading +. A match on the second pattern drops the first three characters and
   * prefixes 0.
   */
  fun phone(value: String): String? = value.trim().removePrefix("+").let { digits -> if (Regex("").matches(digits)) digits else if (Regex("").matches(digits)) "0${digits.drop(3)}" else null }
  /**
   * Returns the text from the first match through at most the second match, or empty when there is
   * no match.
   */
  fun reference(name: String) = name.trim().let { text -> Regex("").findAll(text).take(2).toList().let { parts -> if (parts.isEmpty()) "" else text.substring(parts.first().range.first, parts.last().range.last + 1) } }
  fun shopLink(name: String): String? = name.trim().takeIf { it.length in 1..80 && name.none { char -> char < ' ' } }?.let { Normalizer.normalize(it, Normalizer.Form.NFKD).lowercase().replace(Regex(""), "-").trim(*charArrayOf()).take(48).trimEnd(*charArrayOf()) }?.takeIf { it.isNotBlank() }?.let { "https://shop.example/s/$it" }
  fun error(name: String, payout: String, offers: Map<String, String>, available: Set<String>): String? = when {
    name.trim().length !in 1..80 || name.any { it < ' ' } || reference(name).isBlank() -> "Enter a shop name with letters or numbers (up to 80 characters)."
    phone(payout) == null -> "Enter a complete payout M-PESA number, starting with 07, 01 or 254."
    offers.isEmpty() -> "Add at least one saved offer to your shop."
    // Each offer must be available and mapped to a listed category.
    offers.any { it.key !in available || it.value !in categories } -> "Remove unavailable offers and add them again from your saved offers."
    else -> null
  }
}
