/*
 * Turns a manual order into one scheduled for a later run, which the scheduled USSD service treats
 * as due once dueAt passes.
 */
package com.draterex.app

object ScheduledOrderPolicy {
    const val SOURCE = "Dial pad"

    fun create(rule: BundleRule, phone: String, reference: String, dueAt: Long, now: Long): Sale? {
        // A due time equal to now already counts as past, so it yields null.
        if (!rule.enabled || dueAt <= now) return null
        return ManualOrder.create(rule, phone, reference)?.copy(
            status = "Auto rescheduled",
            source = SOURCE,
            retryDueAt = 0L,
            rescheduleDueAt = dueAt,
            customerScheduled = true
        )
    }
}
