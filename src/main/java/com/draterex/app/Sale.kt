package com.draterex.app

/**
 * One recorded sale and its fulfilment state. Amounts are in minor units.
 */
data class Sale(
    val payment: ParsedPayment,
    val ussd: String?,
    val status: String,
    val recordedAt: Long = System.currentTimeMillis(),
    val costMinor: Long = 0,
    val commissionMinor: Long = 0,
    val fulfilledAt: Long = 0,
    val source: String = "Pasted message",
    val carrierResponse: String = "",
    val offerName: String = "",
    val paymentMessage: String = "",
    val offerId: String = "",
    val fallbackAttempted: Boolean = false,
    val fallbackResponse: String = "",
    val retryCount: Int = 0,
    val retryDueAt: Long = 0,
    val retryHistory: String = "",
    val offerRetryCount: Int = 0,
    val retryKind: String = "",
    val rescheduleDueAt: Long = 0,
    val rescheduleCount: Int = 0,
    val rescheduleHistory: String = "",
    val resumePriority: Boolean = false,
    val engagementPhone: String = "",
    val engagementState: String = "",
    val engagementExpiresAt: Long = 0,
    val engagementCount: Int = 0,
    val engagementHistory: String = "",
    val customerScheduled: Boolean = false,
    val remotePriority: Boolean = false,
    val accessRescheduled: Boolean = false,
    val topupMinor: Long = 0,
    val topupStartedAt: Long = 0,
    val topupParent: String = "",
    val verificationTemplate: String = "",
    val verificationStartedAt: Long = 0,
    val verificationMessage: String = "",
    // -1 when no slot is known.
    val verificationSlot: Int = -1,
    val retryAttempts: Map<String, Int> = emptyMap(),
    val customerAccount: String = "",
    val disabledAlternativeId: String = "",
    val disabledAlternativeAmount: Long = 0,
    val disabledAlternativeName: String = "",
    val disabledAlternativeTemplate: String = "",
) {
    /** The payment amount plus any top-up. */
    val orderAmountMinor: Long get() = payment.amountMinor + topupMinor
}
