/*
 * Adds or removes the sale's payment reference in the shared selection according to the checked
 * flag, assigning a new set.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

class SelectionToggleAction(private val sale: Sale, private val selected: MutableState<Set<String>>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = selected.value.let { if (checked) it + sale.payment.reference else it - sale.payment.reference }
    }
}
