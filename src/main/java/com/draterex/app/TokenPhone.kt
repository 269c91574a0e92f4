/*
 * Finds the one phone number in a reply to CODE. It uses the same number pattern as safeFeedback,
 * normalizes each match with TokenTransfer.normalize, drops blanks and duplicates, and returns
 * null unless exactly one value remains.
 */
package com.draterex.app

object TokenPhone {
    const val CODE = "*100*4*1*1#"

    fun parse(response: String): String? =
        Regex("(?<![0-9])(?:\\+?254[17][0-9]{8}|0[17][0-9]{8}|[17][0-9]{8})(?![0-9])")
            .findAll(response)
            .map { TokenTransfer.normalize(it.value) }
            .filter { it.isNotBlank() }
            .distinct()
            .toList().singleOrNull()
}
