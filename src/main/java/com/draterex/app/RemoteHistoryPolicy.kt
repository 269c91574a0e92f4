/*
 * Holds the rules for remote history search. It decides whether a transaction matches a query,
 * reshapes a stored row into the reply format with length-capped text fields, and estimates the
 * escaped length of text.
 */
package com.draterex.app

import org.json.JSONObject

object RemoteHistoryPolicy {
    fun matches(
        query: String,
        reference: String,
        name: String,
        phone: String,
    ): Boolean {
        val term = query.trim()
        val digits = term.filter(Char::isDigit)
        // A blank query matches every row. Otherwise the term must be in the reference or name
        // (ignoring case), or appear verbatim in the phone. A letter-free term with at least three
        // digits is also compared digits-only. For example, "0712 345" gives "0712345", which
        // matches phone "0712-345-678".
        return term.isBlank() ||
            reference.contains(term, true) ||
            name.contains(term, true) ||
            phone.contains(term) ||
            (
                term.none(Char::isLetter) &&
                    digits.length >= 3 &&
                    phone.filter(Char::isDigit).contains(digits)
            )
    }

    fun encode(row: JSONObject): JSONObject = JSONObject()
        .put("reference", row.optString("reference"))
        .put("name", row.optString("customerName"))
        .put("phone", row.optString("phone"))
        .put("offer", row.optString("offerName"))
        .put("amount", row.optLong("amountMinor") + row.optLong("topupMinor"))
        .put("status", row.optString("status"))
        .put("response", row.optString("carrierResponse").take(500))
        .put("paymentMessage", row.optString("paymentMessage").take(1_000))
        .put("recordedAt", row.optLong("recordedAt"))
        .put("fulfilledAt", row.optLong("fulfilledAt"))
        .put("ussd", row.optString("ussd").take(300))
        .put("retryCount", row.optInt("retryCount"))
        .put("dueAt", row.optLong("rescheduleDueAt"))

    // Non-ASCII characters are counted as six-character unicode escapes.
    fun escapedSize(text: String): Int =
        text.sumOf { if (it.code > 127) 6 else 1 }
}
