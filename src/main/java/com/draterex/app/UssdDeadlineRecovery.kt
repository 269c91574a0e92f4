package com.draterex.app

/** True once an active, non-completing session is at least 2 s past its deadline. */
object UssdDeadlineRecovery {
    fun overdue(
        now: Long,
        deadline: Long,
        active: Boolean,
        completing: Boolean
    ): Boolean = active && !completing && deadline > 0 && now - deadline >= 2_000L
}
