@file:JvmName("AccessDurationKt")

package com.draterex.app

import android.content.Context
import java.time.Instant
import java.time.format.DateTimeFormatter

fun queuedAccessRule(c: Context, store: SalesStore, sale: Sale, selected: BundleRule, rules: List<BundleRule>, resume: () -> Unit): BundleRule? = when (val d = AccessDuration.decideQueued(sale, selected, rules, System.currentTimeMillis())) {
    is AccessDuration.Decision.Run -> d.rule.takeIf { it.id == selected.id || store.selectAccessAlternative(sale.payment.reference, sale.status, it) }
    // Each branch resumes only when its store call returns true.
    AccessDuration.Decision.Unavailable -> { if (store.holdOutsideHours(sale.payment.reference, sale.status)) resume(); null }
    is AccessDuration.Decision.Schedule -> { val time = Instant.ofEpochMilli(d.dueAt).atZone(AccessDuration.zone).format(DateTimeFormatter.ofPattern("dd MMM HH:mm")); if (store.reschedule(sale.payment.reference, sale.status, "Access duration: scheduled for $time.", d.dueAt, d.rule, true)) { RescheduleScheduler.arm(c); resume() }; null }
    is AccessDuration.Decision.Fail -> { if (store.completeUssd(sale.payment.reference, sale.status, "Failed", "Access duration: ${d.reason}.")) resume(); null }
}
