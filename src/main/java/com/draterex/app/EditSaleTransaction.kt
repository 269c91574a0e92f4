/*
 * Adapts a Sale and its JSON payload to the store's editTransaction, passing the payload's dueAt
 * or 0 when that field is absent.
 */
package com.draterex.app

import org.json.JSONObject

internal fun SalesStore.editTransaction(
    sale: Sale,
    action: String,
    payload: JSONObject
): Boolean = editTransaction(
    sale.payment.reference, sale.status, action, payload.optLong("dueAt")
)
