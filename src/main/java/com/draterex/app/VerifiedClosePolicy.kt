/*
 * Decides which prompt buttons may dismiss a carrier response.
 */
package com.draterex.app

import java.util.Locale

object VerifiedClosePolicy {
    fun terminal(text: String, phone: String): Boolean = CarrierResult.mayCloseErrorPrompt(text) ||
        CarrierResult.classify(text, phone) != CarrierResult.Verdict.Review

    /**
     * Cancel, close and dismiss always pass, while ok passes only on a non-editable terminal
     * prompt: " OK " with editable false and terminal true passes.
     */
    fun allowed(label: String, editable: Boolean, terminal: Boolean): Boolean =
        when (label.trim().lowercase(Locale.ROOT)) {
            "cancel", "close", "dismiss" -> true
            "ok" -> !editable && terminal
            else -> false
        }
}
