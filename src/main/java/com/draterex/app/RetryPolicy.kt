/*
 * Decides whether a failed sale may be retried, of which kind, after what delay, and how its
 * attempts are counted. kind() reduces an outcome and carrier reply to a RetryKind or null.
 * eligible() and exhausted() compare that kind's completed count against RetryConfig limits.
 * delayMillis() picks the wait before the next attempt. claim() records one more attempt under the
 * sale's stored retryKind. Per-kind counts live in Sale.retryAttempts keyed by enum name. A sale
 * whose map is still empty falls back to the single legacy offerRetryCount.
 */
package com.draterex.app

object RetryPolicy {
    const val MAX_RETRIES = 4

    private val timeout = Regex("\\b(?:timed out|timeout)\\b", RegexOption.IGNORE_CASE)
    private val connection = Regex(
        "\\b(?:connection (?:problem|error|failed)|network (?:problem|error|unavailable)|invalid mmi|ussd api failure|android could not (?:send|start))\\b",
        RegexOption.IGNORE_CASE
    )
    private val unavailable = Regex(
        "\\bservices? (?:(?:is|are) )?(?:(?:currently|temporarily) )?(?:unavailable|not available)\\b",
        RegexOption.IGNORE_CASE
    )
    private val recommendationFailed = Regex(
        "\\brecommendation\\s+(?:has\\s+)?failed\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Carrier wording for outcomes that retrying cannot change. kind() checks it before the
     * generic classifiers so these replies are final.
     */
    private val businessFailure = Regex(
        "\\b(?:insufficient|declined|invalid number|invalid selection|invalid choice|invalid request|customer (?:is )?blocked)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matched only against the carrier text, never the outcome, so an outcome string mentioning
     * "pending" does not by itself stop a retry.
     */
    private val pending = Regex(
        "\\b(?:pending|being processed|please wait|kindly\\s+wait\\s+(?:as|while)\\s+we\\s+process|awaiting|request (?:has been |was |is )?(?:received|accepted|submitted))\\b",
        RegexOption.IGNORE_CASE
    )

    /**
     * True only when a retry was scheduled (positive retryDueAt) yet the stored raw
     * carrierResponse already classifies as Success.
     */
    fun confirmedQueuedSuccess(sale: Sale): Boolean =
        sale.retryDueAt > 0 &&
            CarrierResult.classify(sale.carrierResponse, sale.payment.phone) == CarrierResult.Verdict.Success

    /**
     * Connection backoff: only the third attempt (two completed) waits 60 000 ms; attempts after
     * 0, 1 or 3+ completed retries run immediately.
     */
    fun delayMillis(completedRetries: Int): Long = when (completedRetries) {
        2 -> 60_000L
        else -> 0L
    }

    fun delayMillis(completedRetries: Int, kind: RetryKind, config: RetryConfig): Long = when (kind) {
        RetryKind.AdaptiveMismatch -> 5_000L
        RetryKind.Connection -> delayMillis(completedRetries)
        // Configured seconds are clamped to 1..3600 before scaling; for example 0 gives 1 000 ms
        // and 5 000 gives 3 600 000 ms.
        RetryKind.Timeout -> config.timeoutSeconds.coerceIn(1, 3600) * 1000L
        RetryKind.Unrecognised -> config.unrecognisedSeconds.coerceIn(1, 3600) * 1000L
        RetryKind.ServiceUnavailable -> config.serviceSeconds.coerceIn(1, 3600) * 1000L
    }

    /**
     * Checks run in a fixed order and the first match wins: success, adaptive mismatch, final
     * outcomes, application errors, then text classifiers. Moving a check changes which kind a
     * mixed reply gets. Null means "do not retry".
     */
    fun kind(outcome: String, response: String, phone: String): RetryKind? {
        val carrier = CarrierResult.withoutTerminationNotice(response)
        val verdict = CarrierResult.classify(carrier, phone)
        // A carrier success is final and is never retried.
        if (verdict == CarrierResult.Verdict.Success) return null
        // A failed adaptive run whose trained step no longer matches is retried shortly.
        if (
            outcome == "Failed" &&
            Regex("\\AAdaptive USSD: trained choice or prompt missing / changed at step [1-9][0-9]*\\.\\n")
                .containsMatchIn(carrier)
        ) return RetryKind.AdaptiveMismatch
        // Fulfilled sales, recommendations and business failures are final.
        if (outcome == "Fulfilled" ||
            FallbackPolicy.alreadyRecommended(carrier, phone) ||
            recommendationFailed.containsMatchIn(carrier) ||
            businessFailure.containsMatchIn(carrier)
        ) return null
        // Application errors count as unrecognised before the generic classifiers run.
        if (CarrierResult.isApplicationError(carrier)) return RetryKind.Unrecognised

        // Joins the outcome and reply and collapses whitespace so phrases split across lines still
        // match. For example, "Failed" plus "Service\n temporarily unavailable" becomes "Failed
        // Service temporarily unavailable", which yields ServiceUnavailable.
        val text = "$outcome $carrier".replace(Regex("\\s+"), " ")
        // Unavailable is tested before timeout, so "service unavailable, request timed out" counts
        // as ServiceUnavailable, not Timeout.
        return when {
            unavailable.containsMatchIn(text) -> RetryKind.ServiceUnavailable
            timeout.containsMatchIn(text) -> RetryKind.Timeout
            connection.containsMatchIn(text) -> RetryKind.Connection
            CarrierResult.isTechnicalProblem(carrier) -> RetryKind.Unrecognised
            pending.containsMatchIn(carrier) || carrier.trimStart().startsWith("Adaptive USSD:", ignoreCase = true) -> null
            // A non-blank reply needing review is retried only for failed or review-pending outcomes.
            CarrierResult.classify(carrier, phone) == CarrierResult.Verdict.Review -> {
                if (carrier.isBlank()) null else when {
                    outcome == "Failed" ||
                        outcome.contains("carrier result needs review") ||
                        outcome.contains("Express response") ||
                        outcome.contains("carrier ended USSD") -> RetryKind.Unrecognised
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * Example: with retryAttempts empty and offerRetryCount 2, every kind reports 2 completed.
     * Once the map has any entry, kinds missing from it report 0.
     */
    fun completed(sale: Sale, kind: RetryKind): Int =
        sale.retryAttempts[kind.name] ?: if (sale.retryAttempts.isEmpty()) sale.offerRetryCount else 0

    /**
     * Migrates the legacy counter into the map on first claim, then increments both totals and the
     * per-kind count. Example: retryKind "Timeout", empty map and offerRetryCount 2 give {Timeout:
     * 3}, offerRetryCount 3.
     */
    fun claim(sale: Sale): Sale {
        // An unknown or blank stored retryKind makes valueOf throw, so the attempt is counted
        // under Connection.
        val previousKind = runCatching { RetryKind.valueOf(sale.retryKind) }.getOrDefault(RetryKind.Connection)
        val attempts = if (sale.retryAttempts.isEmpty() && sale.offerRetryCount > 0) {
            mapOf(previousKind.name to sale.offerRetryCount)
        } else sale.retryAttempts
        return sale.copy(
            retryCount = sale.retryCount + 1,
            offerRetryCount = sale.offerRetryCount + 1,
            retryAttempts = attempts + (previousKind.name to (attempts[previousKind.name] ?: 0) + 1)
        )
    }

    fun eligible(sale: Sale, outcome: String, response: String, config: RetryConfig): Boolean {
        val kind = kind(outcome, response, sale.payment.phone) ?: return false
        // Requires both that the kind is switched on and that its count is still under its limit.
        return config.allows(kind) && completed(sale, kind) < config.limit(kind)
    }

    fun exhausted(
        sale: Sale,
        outcome: String,
        response: String,
        config: RetryConfig = RetryConfig(true, true, true, true, serviceUnavailable = true)
    ): Boolean {
        // Ignores whether the kind is enabled and checks only the limit. A null kind (final or
        // success) is never reported as exhausted.
        val kind = kind(outcome, response, sale.payment.phone) ?: return false
        return completed(sale, kind) >= config.limit(kind)
    }
}
