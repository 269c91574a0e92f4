/*
 * Failure categories that RetryConfig maps to an on/off flag and a retry limit.
 */
package com.draterex.app

enum class RetryKind {
    Connection,
    Timeout,
    Unrecognised,
    ServiceUnavailable,
    AdaptiveMismatch
}
