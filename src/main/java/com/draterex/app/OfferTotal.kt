/*
 * Immutable count and Long cost pair; both default to zero, so OfferTotal() is an empty total.
 */
package com.draterex.app

data class OfferTotal(val count: Int = 0, val cost: Long = 0)
