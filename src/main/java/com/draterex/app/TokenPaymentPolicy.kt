/*
 * Sorts carrier replies to a token payment into states and builds the text shown to the user.
 * responseState collapses whitespace, then checks the success pattern and the rejection pattern
 * together with CarrierBalanceFailure. Only a clear success gives awaiting-receipt, only a clear
 * rejection gives failed, and both or neither gives review. outcome adds a separate problem string
 * to this, and safeFeedback masks numbers and secrets before any reply text is shown.
 */
package com.draterex.app

object TokenPaymentPolicy {
    private val success = Regex(
        "(?i)\\b(?:you have transferred|successfully transferred|transfer (?:was )?(?:successful|completed)|sent successfully)\\b"
    )
    private val rejection = Regex(
        "(?i)\\b(?:invalid (?:number|amount|request|recipient|code)|(?:transfer|transaction|request|payment) (?:has |was |is )?(?:failed|declined|rejected|unsuccessful|not allowed)|unable to (?:complete|process|transfer)|(?:service|system) (?:is )?(?:unavailable|busy)|(?:an? |network )?error (?:has )?occurred|connection problem|invalid mmi code)\\b"
    )

    /**
     * A transfer may start only when this purchase has not already been claimed.
     */
    fun mayLaunch(claimed: String, purchase: String) =
        purchase.isNotBlank() && claimed != purchase

    fun message(state: String, detail: String = ""): String =
        if (state in setOf("checking", "failed", "review", "blocked") && detail.isNotBlank()) detail
        else when (state) {
            "failed" -> "The carrier rejected the payment request. Check the error before making another purchase."
            "review" -> "No payment confirmation received. Check your airtime balance and payment status before another purchase. Do not repeat this transfer."
            "blocked" -> "SIM readiness could not be confirmed. No payment was sent. Close any carrier dialog. Never resend an earlier unconfirmed payment."
            "awaiting-receipt" -> "Carrier replied. Waiting for the payment receipt; do not send again."
            "checking" -> "Checking the selected SIM. No payment has been sent."
            else -> "Payment request submitted to Android. Waiting for the carrier and payment receipt."
        }

    fun problem(state: String, purchaseStatus: String) =
        purchaseStatus != "verified" && state in setOf("failed", "review", "blocked")

    fun responseState(response: String): String {
        val text = response.replace(Regex("\\s+"), " ").trim()
        val successful = success.containsMatchIn(text)
        val rejected = rejection.containsMatchIn(text) || CarrierBalanceFailure.matches(text)
        // A reply that matches both patterns, such as one that both confirms a transfer and
        // reports a failure, goes to review.
        return when {
            successful && !rejected -> "awaiting-receipt"
            rejected && !successful -> "failed"
            else -> "review"
        }
    }

    data class ResponseOutcome(val state: String, val detail: String)

    /**
     * A failed reply wins even when a problem is set. Without a problem, a reply is classified
     * normally. A null reply, or a problem together with a reply that did not fail, gives review
     * with the problem text or a generic warning.
     */
    fun outcome(response: String?, problem: String): ResponseOutcome =
        when {
            response?.let(::responseState) == "failed" -> ResponseOutcome(
                "failed",
                safeFeedback(response.orEmpty()) +
                    if (problem.isNotBlank()) " Automatic dialog closure was not confirmed; close the carrier dialog." else ""
            )
            /**
             * A success gives an empty detail, so message falls back to the default
             * awaiting-receipt text.
             */
            response != null && problem.isBlank() -> {
            val state = responseState(response)
            ResponseOutcome(
                state,
                if (state == "awaiting-receipt") "" else safeFeedback(response)
            )
        }
            else -> ResponseOutcome(
                "review",
                problem.ifBlank { "Payment outcome is unknown. Do not resend; check verification." }
            )
        }

    /**
     * Returns null unless the reply is classified as failed.
     */
    fun carrierError(response: String): String? =
        safeFeedback(response).takeIf { responseState(response) == "failed" }

    /**
     * Replaces nine-digit numbers starting with 1 or 7, with or without a 0, 254 or +254 prefix,
     * by [number]. It masks the value after pin, password, passcode or otp while keeping the
     * keyword, so "PIN: 1234" becomes "PIN [hidden]", then cuts the text to 500 characters.
     */
    fun safeFeedback(response: String): String =
        response.replace(Regex("\\s+"), " ")
            .trim()
            .replace(Regex("(?<![0-9])(?:\\+?254[17][0-9]{8}|0[17][0-9]{8}|[17][0-9]{8})(?![0-9])")) {
                "[number]"
            }
            .replace(Regex("(?i)\\b(pin|password|passcode|otp)\\s*[:=]?\\s*[^ .,;]+"), "$1 [hidden]")
            .take(500)
}
