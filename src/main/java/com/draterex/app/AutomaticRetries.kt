package com.draterex.app

import android.content.Context

/**
 * Copies the retry settings of the rule that ManualOrder.matchedRule picks for the sale, or
 * returns a default RetryConfig when no rule matches.
 */
fun offerRetryConfig(context: Context, sale: Sale): RetryConfig {
    val rule = ManualOrder.matchedRule(sale, RuleStore(context).load()) ?: return RetryConfig()
    return RetryConfig(
        rule.retryEnabled,
        rule.retryConnections,
        rule.retryTimeouts,
        rule.retryUnrecognised,
        rule.timeoutRetrySeconds,
        rule.unrecognisedRetrySeconds,
        rule.timeoutRetryCount,
        rule.unrecognisedRetryCount,
        rule.retryServiceUnavailable,
        rule.serviceRetrySeconds,
        rule.serviceRetryCount
    )
}

/**
 * An empty retryKind falls back to the enabled flag with a cap of four offer retries.
 */
fun pendingRetryAllowed(config: RetryConfig, sale: Sale): Boolean =
    if (sale.retryKind.isEmpty()) config.enabled && sale.offerRetryCount < 4
    else runCatching {
        // valueOf throws on an unknown name, which runCatching turns into false.
        val kind = RetryKind.valueOf(sale.retryKind)
        config.allows(kind) && RetryPolicy.completed(sale, kind) < config.limit(kind)
    }.getOrDefault(false)

fun queueRetry(context: Context, reference: String, from: String, outcome: String, response: String, queued: String): Boolean {
    val store = SalesStore(context)
    val sale = store.find(reference) ?: return false
    // A sale that has already left the expected status is left alone.
    if (sale.status != from) return false
    val config = offerRetryConfig(context, sale)
    if (!RetryPolicy.eligible(sale, outcome, response, config)) return false
    val kind = RetryPolicy.kind(outcome, response, sale.payment.phone) ?: return false
    // The due time is now plus a delay based on retries of this kind already completed.
    val changed = store.startRetry(
        reference,
        from,
        response,
        queued,
        System.currentTimeMillis() + RetryPolicy.delayMillis(RetryPolicy.completed(sale, kind), kind, config),
        kind.name
    )
    // The scheduler is armed only when startRetry reports a change.
    if (changed) RescheduleScheduler.arm(context)
    return changed
}
