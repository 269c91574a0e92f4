/*
 * Requests a purchase by id, discarding both the response and any failure.
 */
package com.draterex.app

internal class TokenPurchaseFetch(
    private val purchase: String,
    private val secret: String,
) {
    suspend operator fun invoke() {
        runCatching { tokenApi("/purchases/$purchase", secret = secret) }.getOrNull()
    }
}
