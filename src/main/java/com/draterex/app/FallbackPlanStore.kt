/*
 * Stores one target id per offer id in private shared preferences.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences

/** Persists the fallback rule id chosen for each offer. */
class FallbackPlanStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("fallback_plans", Context.MODE_PRIVATE)

    /**
     * A missing offer reads as an empty string, never null.
     */
    fun target(offerId: String): String = prefs.getString(offerId, "").orEmpty()

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun save(offerId: String, targetId: String): Boolean =
        prefs.edit().putString(offerId, targetId).commit()
}
