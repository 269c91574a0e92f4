/*
 * Sets or clears the sale's reference in the selection, depending on the checked flag.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

private class SelectionToggle(
    private val sale: Sale,
    private val selected: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        val refs: Set<String> = selected.value
        val reference: String = sale.payment.reference
        // Set arithmetic makes repeated checks or unchecks harmless.
        selected.value = if (it) refs + reference else refs - reference
    }
}
