/*
 * Converts "HH:mm" times to and from minutes since midnight, turns a minute of day into tomorrow's
 * timestamp, and checks bundle rule flags to decide whether automatic rescheduling applies.
 */
package com.draterex.app

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object ReschedulePolicy {
    const val STATUS = "Auto rescheduled"

    fun parseTime(value: String): Int? {
        val match = Regex("([01][0-9]|2[0-3]):([0-5][0-9])").matchEntire(value.trim())
            ?: return null
        // A two-digit 24-hour time only, so "09:30" gives 9*60+30 = 570, while "9:30" or "24:00"
        // gives null.
        return match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
    }

    fun formatTime(minute: Int): String {
        // Out-of-range minutes are clamped, so 1500 formats as "23:59".
        val value = minute.coerceIn(0, 23 * 60 + 59)
        return "%02d:%02d".format(Locale.ROOT, value / 60, value % 60)
    }

    fun nextDay(now: Long, minute: Int, zone: TimeZone = TimeZone.getDefault()): Long =
        Calendar.getInstance(zone).run {
            timeInMillis = now
            // The day is added before the time is set, so the result is always the next calendar
            // day in that zone.
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, minute.coerceIn(0, 23 * 60 + 59) / 60)
            set(Calendar.MINUTE, minute.coerceIn(0, 23 * 60 + 59) % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }

    fun shouldSchedule(rule: BundleRule, response: String, phone: String) =
        rule.enabled && rule.autoReschedule &&
            FallbackPolicy.alreadyRecommended(response, phone)

    /**
     * The rule must be for this sale's offer and enabled; any one of the three flags is enough.
     */
    fun canRun(sale: Sale, rule: BundleRule) =
        rule.id == sale.offerId && rule.enabled &&
        (rule.autoReschedule || sale.customerScheduled || sale.accessRescheduled)
}
