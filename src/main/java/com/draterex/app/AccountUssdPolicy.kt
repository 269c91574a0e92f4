/*
 * Pure rules for the USSD kinds "Number", "Payment" and "Balance": permitted dial codes, when
 * dialog text is a final result, SIM agreement and failure text.
 */
package com.draterex.app

object AccountUssdPolicy {
    /**
     * A negative requested value never matches, so 2, 2, 2 gives true while -1, -1, -1 gives
     * false.
     */
    fun sameSim(selected: Int, requested: Int, account: Int) =
        requested >= 0 && selected == requested && account == requested

    fun failure(kind: String, submitted: Boolean, reason: String): String = when {
        // This is checked before the plain Payment case, so a payment that was already submitted
        // is reported as unconfirmed.
        kind == "Payment" && submitted ->
            "$reason Payment outcome is unconfirmed. Do not resend; check payment verification."
        kind == "Payment" -> "$reason No payment was sent."
        kind == "Balance" -> "$reason Previous balance kept."
        else -> "$reason No payment started."
    }

    fun terminalResult(
        kind: String,
        text: String,
        closeable: Boolean,
        editable: Boolean,
        locked: Boolean,
    ) = closeable && !editable && !locked && terminal(kind, text)

    fun terminal(kind: String, text: String) = when (kind) {
        "Number" -> TokenPhone.parse(text) != null
        "Payment" -> text.isNotBlank()
        "Balance" -> AirtimeBalanceParser.parse(text) != null ||
            TokenPaymentPolicy.responseState(text) == "failed"
        else -> false
    }

    fun allowed(kind: String, code: String) = when (kind) {
        "Number" -> code == "*100*4*1*1#"
        "Payment" -> Regex("""\*140\*([1-9][0-9]{0,6})\*0[17][0-9]{8}#""")
            .matchEntire(code)?.groupValues?.get(1)?.toLongOrNull()
            ?.let { it <= 1_000_000L } == true
        "Balance" -> code == "*144#"
        else -> false
    }
}
