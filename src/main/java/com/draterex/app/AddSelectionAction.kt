/*
 * Adds the sale's payment reference to the shared selection; a reference already present leaves
 * the set unchanged.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

private class AddSelectionAction(
    private val sale: Sale,
    private val selected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selected.value = selected.value + sale.payment.reference
    }
}
