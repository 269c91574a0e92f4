/*
 * Normalizes the signed-in email, hashes it into a storage key, and decides which stored phone id
 * wins, throwing when a chosen id is malformed.
 */
package com.draterex.app

import java.security.MessageDigest

internal object PhoneIdentityPolicy {
    fun account(email: String): String {
        val account = email.trim().lowercase()
        require(account.isNotBlank()) { "Sign in before identifying this phone" }; return account
    }

    /**
     * Gives 64 lowercase hex characters; calling it with an already normalized account gives the
     * same key.
     */
    fun key(email: String) = MessageDigest.getInstance("SHA-256").digest(account(email).toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Exactly 32 lowercase hex characters, the shape of a UUID with its dashes removed.
     */
    fun valid(id: String) = id.matches(Regex("[0-9a-f]{32}"))
    fun resolve(pinned: String?, legacy: String?, create: () -> String): String {
        // An invalid pinned id throws instead of falling back to the older id.
        if (pinned != null) { check(valid(pinned)) { "Saved phone identity is invalid" }; return pinned }
        if (legacy != null) { check(valid(legacy)) { "Existing phone identity is invalid" }; return legacy }
        return create().also { check(valid(it)) { "Could not create phone identity" } }
    }
}
