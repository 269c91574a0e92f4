/*
 * Converts an AdaptiveProfile to and from JSON; read takes it from an "adaptive" key and falls
 * back instead of throwing.
 */
package com.draterex.app

import org.json.JSONArray
import org.json.JSONObject

object AdaptiveCodec {
    fun encode(value: AdaptiveProfile): JSONObject {
        return JSONObject().put("enabled", value.enabled)
            .put("template", value.template)
            .put(
                "steps",
                JSONArray().also { array -> value.steps.forEach {
                    array.put(JSONObject().put("kind", it.kind).put("prompt", it.prompt)
                        .put("label", it.label).put("reply", it.reply)) } })
    }

    fun read(parent: JSONObject, old: AdaptiveProfile = AdaptiveProfile()): AdaptiveProfile {
        // Without the key, the caller's current profile is kept unchanged.
        if (!parent.has("adaptive")) return old
        // A key whose value is not an object gives AdaptiveProfile(true), not old.
        val value = parent.optJSONObject("adaptive") ?: return AdaptiveProfile(true)
        // Any missing or mistyped field, or more than 20 steps, throws inside runCatching and also
        // yields AdaptiveProfile(true).
        return runCatching {
            val array = value.getJSONArray("steps")
            require(array.length() <= 20)
            AdaptiveProfile(
                enabled = value.getBoolean("enabled"),
                template = value.getString("template"),
                steps = (0 until array.length()).map { index ->
                    array.getJSONObject(index).run {
                        AdaptiveStep(getString("kind"), getString("prompt"),
                            getString("label"), getString("reply")) } })
        }.getOrDefault(AdaptiveProfile(true))
    }
}
