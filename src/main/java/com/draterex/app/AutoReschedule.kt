package com.draterex.app

import android.content.Context

/**
 * Reschedules the sale with the given reference to the next day, but only while
 * its stored status is still [from] and its matched rule allows rescheduling for
 * this response. Arms the scheduler when the reschedule was saved.
 */
fun queueAutoReschedule(context: Context, reference: String, from: String,
        response: String): Boolean {
    val store = SalesStore(context)
    // A sale whose stored status is no longer from is left alone.
    val sale = store.find(reference)?.takeIf { it.status == from } ?: return false
    val rule = ManualOrder.matchedRule(sale, RuleStore(context).load()) ?: return false
    if (!ReschedulePolicy.shouldSchedule(rule, response, sale.payment.phone)) return false
    val moved = store.reschedule(
        reference, from, response,
        ReschedulePolicy.nextDay(System.currentTimeMillis(),
            rule.rescheduleMinuteOfDay), rule)
    // The scheduler is armed only when the store reports the reschedule as saved.
    if (moved) RescheduleScheduler.arm(context)
    return moved
}
