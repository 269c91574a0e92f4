/*
 * Lists the three ways an offer code can be dialed and stores the chosen one as two boolean
 * preferences, which read turns back into a mode.
 */
package com.draterex.app

import android.content.SharedPreferences

enum class ProcessingMode(val label: String, val description: String) {
    Express("Express mode", "Dials the full offer code silently and saves the response Android returns."),
    Normal("Normal mode", "Dials the full offer code once in the phone dialer. USSD assistance saves confirmed results and closes the dialog."),
    Advanced("Advanced mode", "Opens the phone dialer and follows the offer’s saved USSD steps.");

    /**
     * Express writes advanced false, Normal writes both flags true, and Advanced writes advanced
     * true with normal false; saving any mode also clears paused.
     */
    fun save(preferences: SharedPreferences) {
        preferences.edit()
            .putBoolean("advanced", this != Express)
            .putBoolean("normal", this == Normal)
            .putBoolean("paused", false)
            .apply()
    }

    companion object {
        /**
         * A missing advanced flag reads as Express, so nothing saved means Express; normal is
         * checked only once advanced is true.
         */
        fun read(preferences: SharedPreferences) = when {
            !preferences.getBoolean("advanced", false) -> Express
            preferences.getBoolean("normal", false) -> Normal
            else -> Advanced
        }
    }
}
