package com.draterex.app

/**
 * Local timing of one automated USSD session.
 */
data class UssdSessionTiming(
    val owner: String,
    val steps: Int,
    val startedAt: Long,
    val duration: Long,
    val responseWait: Long,
    val replyWork: Long,
    val firstWait: Long = 0L,
    val preparation: Long = 0L,
    val launch: Long = 0L,
    val treeRead: Long = 0L,
    val baselineEligible: Boolean = true
)
