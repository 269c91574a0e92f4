/*
 * Turns a rule's USSD timeout in seconds into milliseconds, clamped to 1–3600 seconds.
 */
package com.draterex.app

object UssdTimeout {
    fun durationMillis(rule: BundleRule) = rule.ussdTimeoutSeconds.coerceIn(1, 3600) * 1_000L
}
