/*
 * Handles a row tap: with nothing selected it passes the sale to the callback; otherwise it
 * toggles the sale's reference in the selection.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

private class TransactionRowClick(
    private val onTransaction: (Sale) -> Unit,
    private val sale: Sale,
    private val selected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selected.value.isEmpty()) onTransaction(sale) else {
            selected.value =
                if (selected.value.contains(sale.payment.reference)) selected.value - sale.payment.reference else selected.value + sale.payment.reference
        }
    }
}
