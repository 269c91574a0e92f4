package com.draterex.app

// A carrier reply that rejects a transfer because the SIM's airtime balance is too low.
object CarrierBalanceFailure {
    private val lowBalance = Regex(
        "(?i)\\b(?:insufficient (?:airtime|balance|funds|credit)|not enough (?:airtime|balance|credit)|(?:airtime|balance) (?:is )?(?:too low|insufficient))\\b"
    )

    fun matches(text: String) = lowBalance.containsMatchIn(text)
}
