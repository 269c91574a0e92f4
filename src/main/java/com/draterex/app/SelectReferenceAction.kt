/*
 * Adds the sale's payment reference to the shared selection; a duplicate leaves the set unchanged.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

class SelectReferenceAction(private val sale: Sale, private val selected: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        selected.value += sale.payment.reference
    }
}
