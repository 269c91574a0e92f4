/*
 * Saves the first parsed phone number once. Later captures only report whether they match it, and
 * a failed save allows a retry.
 */
package com.draterex.app

class AccountNumberHandoff(private val save: (String) -> Boolean) {
    private var saved: String? = null

    fun capture(text: String): Boolean {
        val phone = TokenPhone.parse(text) ?: return false
        saved?.let { return it == phone }
        return save(phone).also { if (it) saved = phone }
    }
}
