/*
 * Converts an offer rule to and from a flat JSON object, and derives a content hash from that
 * encoding. encode writes each rule field, puts the access settings under flat access* keys, and
 * hands the adaptive and verification settings to their own codecs. version hashes the encoding,
 * so a change to any encoded value gives a new string. decode lays incoming values over a copy of
 * the stored rule and returns the result only if RemoteOfferPolicy accepts it. Otherwise it
 * throws.
 */
package com.draterex.app

import java.security.MessageDigest
import org.json.JSONObject

object RemoteOfferCodec {
    fun encode(r: BundleRule) = JSONObject()
        .put("id", r.id).put("name", r.name)
        .put("amountMinor", r.amountMinor)
        .put("costMinor", r.costMinor)
        .put("commissionMinor", r.commissionMinor)
        .put("ussdTemplate", r.ussdTemplate)
        .put("enabled", r.enabled)
        .put("successResponse", r.successResponse)
        .put("retryEnabled", r.retryEnabled)
        .put("retryConnections", r.retryConnections)
        .put("retryTimeouts", r.retryTimeouts)
        .put("retryUnrecognised", r.retryUnrecognised)
        .put("timeoutRetrySeconds", r.timeoutRetrySeconds)
        .put("unrecognisedRetrySeconds", r.unrecognisedRetrySeconds)
        .put("timeoutRetryCount", r.timeoutRetryCount)
        .put("unrecognisedRetryCount", r.unrecognisedRetryCount)
        .put("retryServiceUnavailable", r.retryServiceUnavailable)
        .put("serviceRetrySeconds", r.serviceRetrySeconds)
        .put("serviceRetryCount", r.serviceRetryCount)
        .put("ussdTimeoutSeconds", r.ussdTimeoutSeconds)
        .put("autoReschedule", r.autoReschedule)
        .put("rescheduleMinuteOfDay", r.rescheduleMinuteOfDay)
        .put("accessEnabled", r.access.enabled)
        .put("accessStartMinute", r.access.startMinute)
        .put("accessEndMinute", r.access.endMinute)
        .put("accessAction", r.access.action)
        .put("accessAlternativeId", r.access.alternativeId)
        .put("adaptive", AdaptiveCodec.encode(r.adaptive))
        .put("verification", VerificationCodec.encode(r.verification))

    // SHA-256 hex of the sorted "key:value" lines of the encoded rule.
    fun version(r: BundleRule): String {
        val json = encode(r)
        // Only the top-level keys are sorted. The nested adaptive and verification objects are
        // rendered by their own toString, so the hash also depends on the key order inside them.
        val text = json.keys().asSequence().sorted()
            .joinToString("\n") { "$it:${json.get(it)}" }
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is a
        // 64-character string.
        return hash.joinToString("") { "%02x".format(it) }
    }

    fun decode(old: BundleRule, j: JSONObject): BundleRule {
        // A payload cannot change the id. A mismatch throws IllegalArgumentException before any
        // field is read.
        require(j.getString("id") == old.id)
        // Fields read with get* must be present and of a usable type, or a JSONException is
        // thrown. The retry-count and service-retry fields use opt* and keep the stored value when
        // the key is absent. For example, a payload without serviceRetryCount keeps
        // old.serviceRetryCount. Fields not listed here, such as id, come from old unchanged.
        val rule = old.copy(
            name = j.getString("name").trim(),
            amountMinor = j.getLong("amountMinor"),
            costMinor = j.getLong("costMinor"),
            commissionMinor = j.getLong("commissionMinor"),
            ussdTemplate = j.getString("ussdTemplate").trim(),
            enabled = j.getBoolean("enabled"),
            successResponse = j.getString("successResponse").trim(),
            retryEnabled = j.getBoolean("retryEnabled"),
            retryConnections = j.getBoolean("retryConnections"),
            retryTimeouts = j.getBoolean("retryTimeouts"),
            retryUnrecognised = j.getBoolean("retryUnrecognised"),
            timeoutRetrySeconds = j.getInt("timeoutRetrySeconds"),
            unrecognisedRetrySeconds = j.getInt("unrecognisedRetrySeconds"),
            timeoutRetryCount = j.optInt("timeoutRetryCount", old.timeoutRetryCount),
            unrecognisedRetryCount = j.optInt(
                "unrecognisedRetryCount", old.unrecognisedRetryCount),
            retryServiceUnavailable = j.optBoolean(
                "retryServiceUnavailable", old.retryServiceUnavailable),
            serviceRetrySeconds = j.optInt(
                "serviceRetrySeconds", old.serviceRetrySeconds),
            serviceRetryCount = j.optInt("serviceRetryCount", old.serviceRetryCount),
            ussdTimeoutSeconds = j.getInt("ussdTimeoutSeconds"),
            autoReschedule = j.getBoolean("autoReschedule"),
            rescheduleMinuteOfDay = j.getInt("rescheduleMinuteOfDay"),
            access = AccessDuration.read(j, old.access),
            adaptive = AdaptiveCodec.read(j, old.adaptive),
            verification = VerificationCodec.read(j, old.verification)
        )
        // The check runs on the merged rule, so values kept by the fallbacks are validated too. A
        // failure throws IllegalArgumentException.
        require(RemoteOfferPolicy.valid(rule)) { "Invalid offer settings" }
        return rule
    }
}
