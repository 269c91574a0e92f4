/*
 * Immutable settings holder whose defaults are: disabled, start 480, end 1200, action
 * "reschedule", empty alternative id and reschedule 480.
 */
package com.draterex.app

data class OfferAccess(
    val enabled: Boolean = false,
    val startMinute: Int = 8 * 60,
    val endMinute: Int = 20 * 60,
    val action: String = "reschedule",
    val alternativeId: String = "",
    val rescheduleMinute: Int = 8 * 60
)
