/*
 * Immutable record of one payment: reference, amount, phone and optional customer name.
 */
package com.draterex.app

data class ParsedPayment(
    val reference: String,
    val amountMinor: Long,
    val phone: String,
    val customerName: String = ""
)
