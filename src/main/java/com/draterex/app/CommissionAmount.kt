package com.draterex.app

import java.math.BigDecimal
import java.math.RoundingMode

// Amounts are signed minor currency units, parsed exactly and bounded to a fixed range.
object CommissionAmount {
    /**
     * 100,000,000 minor units is 1,000,000.00 in major units, in either sign.
     */
    private const val LIMIT = 100_000_000L

    fun valid(minor: Long): Boolean = minor in -LIMIT..LIMIT

    /**
     * "12.5" becomes 1250 and "-3" becomes -300. "12.345", blank or out-of-range input gives null.
     */
    fun parse(text: String): Long? = runCatching {
        BigDecimal(text.trim()).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
    }.getOrNull()?.takeIf { valid(it) }
}
