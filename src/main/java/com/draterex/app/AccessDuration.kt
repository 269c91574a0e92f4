/*
 * Decides whether a queued sale's bundle rule may run now, using a daily minute-of-day window in a
 * fixed time zone. When the rule is closed, its action chooses between failing softly (notify),
 * scheduling the next run (reschedule) or following a chain of alternative rules. The rule read
 * from JSON is checked by valid before any time math, and decide returns a Decision that
 * queuedAccessRule turns into store updates, optional rescheduler arming and a resume callback.
 */
package com.draterex.app

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object AccessDuration {
    const val NOTIFY = "notify"
    const val RESCHEDULE = "reschedule"
    const val ALTERNATIVE = "alternative"
    const val STATUS = "Unavailable offer: outside available hours"
    /**
     * All minute-of-day values and displayed times are computed in this zone, not the device zone.
     */
    val zone: ZoneId = ZoneId.of("Africa/Nairobi")

    /**
     * Missing keys keep the values of old, except the reschedule minute, which falls back to the
     * JSON start minute (or old start minute) rather than old.rescheduleMinute.
     */
    fun read(j: JSONObject, old: OfferAccess = OfferAccess()) = OfferAccess(
        j.optBoolean("accessEnabled", old.enabled),
        j.optInt("accessStartMinute", old.startMinute),
        j.optInt("accessEndMinute", old.endMinute),
        j.optString("accessAction", old.action),
        j.optString("accessAlternativeId", old.alternativeId),
        j.optInt("accessRescheduleMinute", j.optInt("accessStartMinute", old.startMinute))
    )

    /**
     * Minutes are 0..1439; an enabled window cannot have start equal to end, while a disabled one
     * may.
     */
    fun valid(a: OfferAccess) = a.startMinute in 0..1439 && a.endMinute in 0..1439 &&
        a.rescheduleMinute in 0..1439 &&
        a.action in setOf(NOTIFY, RESCHEDULE, ALTERNATIVE) &&
        (!a.enabled || a.startMinute != a.endMinute)

    // The alternative must resolve to exactly one enabled rule other than this one.
    fun selectable(a: OfferAccess, id: String, rules: List<BundleRule>) = !a.enabled ||
        a.action != ALTERNATIVE || a.alternativeId.isBlank() || rules.singleOrNull { it.id == a.alternativeId && it.id != id && it.enabled && isValidTemplate(it.ussdTemplate) } != null

    /**
     * End is exclusive and windows may wrap midnight: with start 1320 and end 360, minute 30 is
     * open, and minute 720 is closed because 720 < 1320 and 720 >= 360.
     */
    fun available(a: OfferAccess, now: Long): Boolean {
        if (!a.enabled) return true
        if (!valid(a)) return false
        val t = Instant.ofEpochMilli(now).atZone(zone)
        val m = t.hour * 60 + t.minute
        return if (a.startMinute < a.endMinute) m >= a.startMinute && m < a.endMinute else !(m < a.startMinute && m >= a.endMinute)
    }

    /**
     * If closed, returns today's start time, or tomorrow's when that instant is not after now.
     */
    fun nextOpen(a: OfferAccess, now: Long): Long {
        require(valid(a))
        if (available(a, now)) return now
        val t = Instant.ofEpochMilli(now).atZone(zone)
        var next = t.toLocalDate().atTime(a.startMinute / 60, a.startMinute % 60).atZone(zone)
        if (!next.toInstant().isAfter(t.toInstant())) next = next.plusDays(1)
        return next.toInstant().toEpochMilli()
    }
    /**
     * Gives the next occurrence strictly after now, so a call during the reschedule minute itself
     * lands a day later.
     */
    fun nextChosenTime(a: OfferAccess, now: Long): Long {
        require(valid(a))
        val t = Instant.ofEpochMilli(now).atZone(zone)
        var next = t.toLocalDate().atTime(a.rescheduleMinute / 60, a.rescheduleMinute % 60).atZone(zone)
        if (!next.toInstant().isAfter(t.toInstant())) next = next.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    /**
     * A due rescheduled sale bypasses the window check only if its rule is unchanged: same offer,
     * still reschedule, still valid, and the due minute still equals rescheduleMinute; otherwise
     * it is judged afresh.
     */
    fun decideQueued(sale: Sale, selected: BundleRule, rules: List<BundleRule>, now: Long): Decision {
        val dueMinute = if (sale.rescheduleDueAt > 0L) Instant.ofEpochMilli(sale.rescheduleDueAt).atZone(zone).let { it.hour * 60 + it.minute } else -1
        return if (sale.accessRescheduled && selected.id == sale.offerId && sale.rescheduleDueAt > 0L && sale.rescheduleDueAt <= now && selected.access.enabled && selected.access.action == RESCHEDULE && valid(selected.access) && dueMinute == selected.access.rescheduleMinute) Decision.Run(selected)
        else decide(selected, rules, now)
    }

    /**
     * The seen set stops the alternative chain when a rule id repeats, including a rule naming
     * itself.
     */
    fun decide(selected: BundleRule, rules: List<BundleRule>, now: Long): Decision {
        var current = selected; val seen = mutableSetOf<String>()
        while (seen.add(current.id)) {
            if (!valid(current.access)) return Decision.Fail("Invalid access duration")
            if (available(current.access, now)) return Decision.Run(current)
            when (current.access.action) {
                NOTIFY -> return Decision.Unavailable
                RESCHEDULE -> return Decision.Schedule(current, nextChosenTime(current.access, now))
                // Zero matches or more than one match both end as Unavailable.
                ALTERNATIVE -> current = rules.singleOrNull { it.id == current.access.alternativeId && it.enabled && isValidTemplate(it.ussdTemplate) } ?: return Decision.Unavailable
            }
        }
        return Decision.Fail("Alternative offers form a loop")
    }

    fun hold(sale: Sale) = sale.copy(status = STATUS, accessRescheduled = false, carrierResponse = "Offer is outside its available hours. No alternative selected or available; not rescheduled.")
    fun alternative(sale: Sale, rule: BundleRule): Sale {
        // Keeps the first requested offer's name across repeated alternative switches.
        val remembered = sale.accessAlternativeFromName.ifBlank { sale.offerName.ifBlank { "requested offer" } }
        return ManualOrder.refresh(sale, rule).copy(accessAlternativeFromName = remembered)
    }

    sealed interface Decision { data class Run(val rule: BundleRule) : Decision; data class Schedule(val rule: BundleRule, val dueAt: Long) : Decision; data object Unavailable : Decision; data class Fail(val reason: String) : Decision }
}

/**
 * Only Run yields a rule; an alternative is returned only if the store accepts the switch. resume
 * is called only when the store call returns true.
 */
fun queuedAccessRule(c: Context, store: SalesStore, sale: Sale, selected: BundleRule, rules: List<BundleRule>, resume: () -> Unit): BundleRule? = when (val d = AccessDuration.decideQueued(sale, selected, rules, System.currentTimeMillis())) {
    is AccessDuration.Decision.Run -> d.rule.takeIf { it.id == selected.id || store.selectAccessAlternative(sale.payment.reference, sale.status, it) }
    AccessDuration.Decision.Unavailable -> { if (store.holdOutsideHours(sale.payment.reference, sale.status)) resume(); null }
    is AccessDuration.Decision.Schedule -> { val time = Instant.ofEpochMilli(d.dueAt).atZone(AccessDuration.zone).format(DateTimeFormatter.ofPattern("dd MMM HH:mm")); if (store.reschedule(sale.payment.reference, sale.status, "Access duration: scheduled for $time.", d.dueAt, d.rule, true)) { RescheduleScheduler.arm(c); resume() }; null }
    is AccessDuration.Decision.Fail -> { if (store.completeUssd(sale.payment.reference, sale.status, "Failed", "Access duration: ${d.reason}.")) resume(); null }
}
