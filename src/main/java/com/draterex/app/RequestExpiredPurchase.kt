/*
 * Requests an expired purchase with its own secret. Any failure is ignored.
 */
package com.draterex.app

internal suspend fun requestExpiredPurchase(expired: String, expiredSecret: String) {
    runCatching {
        tokenApi("/purchases/$expired", null, expiredSecret)
    }
}
