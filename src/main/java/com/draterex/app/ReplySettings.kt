/*
 * Reads and writes the automatic-reply settings in a private SharedPreferences file. These are a
 * master switch, a switch and template per ReplyKind, a top-up flag, and a string map of
 * alternatives stored as one JSON object.
 */
package com.draterex.app

import android.content.Context
import org.json.JSONObject

class ReplySettings(context: Context) {
    private val prefs =
        context.getSharedPreferences("automatic_replies", Context.MODE_PRIVATE)

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)

    /**
     * With nothing saved, every kind is on except Disabled, OutsideHours and AlternativeOffer.
     */
    fun enabled(kind: ReplyKind): Boolean = prefs.getBoolean(
        "enabled_${kind.name}",
        kind !in setOf(ReplyKind.Disabled, ReplyKind.OutsideHours, ReplyKind.AlternativeOffer)
    )

    /**
     * The default applies only when the key is absent, so an empty string written by save comes
     * back empty.
     */
    fun template(kind: ReplyKind): String =
        prefs.getString("template_${kind.name}", kind.defaultTemplate) ?: kind.defaultTemplate

    fun disabledTopups(): Boolean = prefs.getBoolean("disabled_topups", false)

    /**
     * Any parse or read failure gives an empty map instead of throwing.
     */
    fun disabledAlternatives(): Map<String, String> = runCatching {
        val values = JSONObject(prefs.getString("disabled_alternatives", "{}").orEmpty())
        values.keys().asSequence().associateWith { key -> values.getString(key) }
    }.getOrDefault(emptyMap())

    fun save(
        enabled: Boolean,
        types: Map<ReplyKind, Boolean>,
        templates: Map<ReplyKind, String>,
        disabledTopups: Boolean = false,
        alternatives: Map<String, String> = emptyMap(),
    ): Boolean {
        val editor = prefs.edit().putBoolean("enabled", enabled).putBoolean(
            "disabled_topups",
            disabledTopups
        ).putString(
            "disabled_alternatives",
            JSONObject(alternatives).toString()
        )
        // Every kind is written on each save, so a kind missing from types is saved as off and a
        // missing template is saved as empty text.
        ReplyKind.entries.forEach { kind ->
            editor.putBoolean("enabled_${kind.name}", types[kind] == true)
            editor.putString("template_${kind.name}", templates[kind]?.trim().orEmpty())
        }
        // Returns commit's result, so callers can tell whether the write reached storage.
        return editor.commit()
    }
}
