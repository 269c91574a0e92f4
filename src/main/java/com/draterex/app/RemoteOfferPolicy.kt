/*
 * Decides whether an offer rule's values are acceptable. It uses one short-circuiting chain of
 * inclusive range and length checks, plus the access-window and verification checks.
 */
package com.draterex.app

object RemoteOfferPolicy {
    /**
     * rescheduleMinuteOfDay covers 0..1439, the 1,440 minutes of a day. An offer may not name its
     * own id as its access alternative.
     */
    fun valid(r: BundleRule): Boolean =
        r.name.isNotBlank() && r.name.length <= 120 &&
            r.amountMinor in 1..100_000_000 &&
            r.costMinor in 0..100_000_000 &&
            r.commissionMinor in 0..100_000_000 &&
            r.ussdTemplate.length <= 300 &&
            isValidTemplate(r.ussdTemplate) &&
            r.successResponse.length <= 600 &&
            r.ussdTimeoutSeconds in 1..3_600 &&
            r.timeoutRetrySeconds in 1..3_600 &&
            r.unrecognisedRetrySeconds in 1..3_600 &&
            r.timeoutRetryCount in 1..100 &&
            r.unrecognisedRetryCount in 1..100 &&
            r.serviceRetryCount in 1..100 &&
            r.serviceRetrySeconds in 1..3_600 &&
            r.rescheduleMinuteOfDay in 0..1_439 &&
            AccessDuration.valid(r.access) &&
            r.access.alternativeId != r.id &&
            VerificationPolicy.ready(r.verification)
}
