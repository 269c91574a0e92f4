/*
 * Immutable value grouping an offer's id, name, amount and version.
 */
package com.draterex.app

internal data class SitelinkTargetOffer(
    val id: String,
    val name: String,
    val amountMinor: Long,
    val version: String,
)
