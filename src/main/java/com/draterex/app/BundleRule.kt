package com.draterex.app

/** One bundle: the amount, the USSD code template, and the margins. */
data class BundleRule(
    val id: String,
    val amountMinor: Long,
    val ussdTemplate: String,
    val enabled: Boolean = true,
    val costMinor: Long = 0,
    val commissionMinor: Long = 0,
    val successResponse: String = "",
    /** Human label for the bundle. */
    val name: String = "",
    val retryEnabled: Boolean = false,
    // --- Retry checklist ---------------------------------------------------------------------
    /** Retry after a dropped connection. ON by default. */
    val retryConnections: Boolean = true,
    /** Retry after a timeout. */
    val retryTimeouts: Boolean = false,
    /** Retry after an unrecognised reply. */
    val retryUnrecognised: Boolean = false,
    /** Seconds to wait before re-dialling after a timeout. */
    val timeoutRetrySeconds: Int = 10,
    /** Seconds to wait before re-dialling after an unrecognised reply. */
    val unrecognisedRetrySeconds: Int = 30,
    /** How many extra attempts a timeout gets. */
    val timeoutRetryCount: Int = 4,
    val unrecognisedRetryCount: Int = 4,
    /** Retry when the service is unavailable. OFF by default. */
    val retryServiceUnavailable: Boolean = false,
    val serviceRetrySeconds: Int = 30,
    val serviceRetryCount: Int = 4,
    /** Seconds with no reply before a live USSD session is treated as hung. */
    val ussdTimeoutSeconds: Int = 40,
    // --- Rescheduling ------------------------------------------------------------------------
    /** Off by default per bundle. */
    val autoReschedule: Boolean = false,
    /** Local wall-clock minute-of-day (e.g. 22:15 = 1335). */
    val rescheduleMinuteOfDay: Int = 0,
    // --- Profiles ----------------------------------------------------------------------------
    /** The offer's access conditions. */
    val access: OfferAccess = OfferAccess(),
    /** Adaptive cadence profile. */
    val adaptive: AdaptiveProfile = AdaptiveProfile(),
    /** Post-fire verification timings. */
    val verification: VerificationProfile = VerificationProfile(),
)
