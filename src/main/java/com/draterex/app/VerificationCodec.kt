/*
 * Converts a VerificationProfile to and from JSON; reading takes it from a nested "verification"
 * object.
 */
package com.draterex.app

import org.json.JSONObject

object VerificationCodec {
    fun encode(p: VerificationProfile): JSONObject =
        JSONObject().put("enabled", p.enabled).put("template", p.template)

    fun read(j: JSONObject, old: VerificationProfile = VerificationProfile()): VerificationProfile {
        // Without that object the caller's old profile is kept, and keys missing inside it fall
        // back to disabled and a blank template.
        val value = j.optJSONObject("verification") ?: return old
        return VerificationProfile(
            enabled = value.optBoolean("enabled", false),
            template = value.optString("template", "")
        )
    }
}
