/*
 * Module-internal immutable record that pairs a name with a count and a Long cost.
 */
package com.draterex.app

internal data class OfferStats(val name: String, val count: Int, val cost: Long)
