/*
 * Resolves a sale through the store's find, keyed by the payload's reference field.
 */
package com.draterex.app

import org.json.JSONObject

internal suspend fun findSale(
    store: SalesStore,
    payload: JSONObject
): Sale? = store.find(payload.optString("reference"))
