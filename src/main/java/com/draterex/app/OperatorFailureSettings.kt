/*
 * Stores the operator failure alert switch, phone number and SIM slot.
 */
package com.draterex.app

import android.content.Context

class OperatorFailureSettings(context: Context) {
    private val prefs = context.getSharedPreferences("operator_failure_alerts", Context.MODE_PRIVATE)
    private val routing = context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE)

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)
    fun phone(): String = prefs.getString("phone", "").orEmpty()
    /**
     * With no saved slot, the reply_slot from sim_routing is used, or 1 if that is unset.
     */
    fun slot(): Int = prefs.getInt("slot", routing.getInt("reply_slot", 1))

    /**
     * Enabling needs a phone number that normalizes. When disabled, the trimmed raw number may be
     * saved. A slot outside 0..1 is rejected, and otherwise the result of the commit is returned.
     */
    fun save(enabled: Boolean, phone: String, slot: Int = slot()): Boolean {
        val normalized = CustomerPreferences.normalizePhone(phone)
        if ((enabled && normalized == null) || slot !in 0..1) return false
        return prefs.edit()
            .putBoolean("enabled", enabled)
            .putString("phone", normalized ?: phone.trim())
            .putInt("slot", slot)
            .commit()
    }
}
