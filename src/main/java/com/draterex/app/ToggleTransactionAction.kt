package com.draterex.app

import androidx.compose.runtime.MutableState

/**
 * Selection is keyed by payment reference, so sales sharing one reference toggle together.
 */
class ToggleTransactionAction(private val onTransaction: (Sale) -> Unit, private val sale: Sale, private val selected: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // With no active selection a tap opens the transaction; otherwise it toggles its selection.
        if (selected.value.isEmpty()) onTransaction(sale)
        else selected.value = selected.value.let { if (sale.payment.reference in it) it - sale.payment.reference else it + sale.payment.reference }
    }
}
