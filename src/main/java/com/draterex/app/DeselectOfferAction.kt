/*
 * Removes one offer id from the shared selection map and clears feedback, serving as a no-argument
 * click handler.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

internal class DeselectOfferAction(
    private val id: String,
    private val selected: MutableState<Map<String, String>>,
    private val feedback: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selected.value = selected.value - id
        feedback.value = null
    }
}
