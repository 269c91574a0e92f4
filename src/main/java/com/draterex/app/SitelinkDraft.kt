/*
 * Holds editable shop-link form state, with empty strings, empty maps and false as defaults.
 */
package com.draterex.app

internal data class SitelinkDraft(
  val name: String = "", val payout: String = "", val offers: Map<String, String> = emptyMap(),
  val url: String = "", val live: Boolean = false, val routes: Map<String, SitelinkRoute> = emptyMap()
)
