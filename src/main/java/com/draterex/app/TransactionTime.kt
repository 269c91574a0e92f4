/*
 * Decides whether an epoch-millisecond timestamp falls in a named date filter, and formats how
 * long ago it was. A timestamp of zero or less is treated as having no time. Date filters compare
 * calendar dates in the given zone against a caller-supplied today, so results depend on both.
 */
package com.draterex.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object TransactionTime {
    val filters = listOf("All dates", "Today", "Yesterday", "Last 7 days", "Last 30 days")

    fun matches(
        timestamp: Long,
        filter: String,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // "All dates" is checked before the timestamp, so records with no time still pass it.
        if (filter == "All dates") return true
        if (timestamp <= 0L) return false
        val date = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
        return when (filter) {
            "Today" -> date == today
            "Yesterday" -> date == today.minusDays(1)
            "Last 7 days" -> date in today.minusDays(6)..today
            "Last 30 days" -> date in today.minusDays(29)..today
            else -> false
        }
    }

    fun relative(timestamp: Long, now: Long): String {
        if (timestamp <= 0L) return "Earlier record"
        // A timestamp later than now clamps to zero elapsed, which gives "Just now".
        val elapsed = (now - timestamp).coerceAtLeast(0L) / 1_000L
        return when {
            elapsed < 60L -> "Just now"
            // Integer division truncates, so 150 seconds shows as "2 min ago".
            elapsed < 3_600L -> "${elapsed / 60L} min ago"
            elapsed < 86_400L -> {
                val hours = elapsed / 3_600L
                "$hours ${if (hours == 1L) "hr" else "hrs"} ago"
            }
            else -> {
                val days = elapsed / 86_400L
                "$days ${if (days == 1L) "day" else "days"} ago"
            }
        }
    }
}
