/*
 * Works out which sales to write or remove after a list change, keyed by payment reference.
 */
package com.draterex.app

data class TransactionDelta(
    val changed: List<Sale>,
    val deleted: Set<String>,
) {
    companion object {
        fun plan(before: List<Sale>, after: List<Sale>): TransactionDelta {
            val previous = before.associateBy { it.payment.reference }
            val next = after.map { it.payment.reference }.toSet()
            // Duplicate references in after throw, while duplicates in before keep the last sale
            // per reference.
            require(next.size == after.size) { "Duplicate transaction reference" }
            return TransactionDelta(
                changed = after.filter { previous[it.payment.reference] != it },
                deleted = previous.keys - next,
            )
        }
    }
}
