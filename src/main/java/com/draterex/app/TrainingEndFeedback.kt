/*
 * Turns a stopped training run into a three-line message for the user.
 */
package com.draterex.app

internal object TrainingEndFeedback {

    fun describe(completed: Int, total: Int, response: String, outcome: String): String {
        // Step is capped at max(total, 1): completed 3 with total 3 reports step 3, not 4.
        val step = (completed + 1).coerceAtMost(total.coerceAtLeast(1))
        val detail = response.trim()
            .ifBlank { outcome.removePrefix("Needs review: ").trim() }
            .ifBlank { "Android ended the USSD session without a carrier response." }
        return "Training stopped at step $step of $total.\n$detail\nNothing saved."
    }
}
