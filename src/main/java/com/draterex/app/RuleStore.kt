/*
 * Persists the list of BundleRule offers as one JSON array string in private SharedPreferences and
 * reads it back. load() parses each entry with defaults and clamped ranges. The first time it
 * runs, it merges in DefaultOffers and writes a version flag so that seeding happens only once.
 * save() serializes the same fields and can write either asynchronously or with a checked
 * synchronous commit. observe() turns changes to the "rules" key into coalesced main-thread
 * callbacks, so the UI can reload after any save.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class RuleStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("bundle_rules", Context.MODE_PRIVATE)

    /**
     * The lock is in the companion object, so it is shared by every RuleStore instance. This keeps
     * two concurrent loads from both seeding defaults.
     */
    fun load(): List<BundleRule> = synchronized(seedLock) {
        // If the stored string is not a valid JSON array, load returns an empty list and skips
        // seeding.
        val stored = runCatching {
            val array = JSONArray(preferences.getString("rules", "[]") ?: "[]")
            (0 until array.length()).mapNotNull { index ->
                val json = array.optJSONObject(index) ?: return@mapNotNull null
                BundleRule(
                id = json.optString("id"),
                amountMinor = json.optLong("amountMinor"),
                ussdTemplate = json.optString("ussdTemplate"),
                enabled = json.optBoolean("enabled", true),
                costMinor = json.optLong("costMinor", 0),
                commissionMinor = json.optLong("commissionMinor", 0),
                successResponse = json.optString("successResponse", ""),
                name = json.optString("name", ""),
                retryEnabled = json.optBoolean("retryEnabled", false),
                retryConnections = json.optBoolean("retryConnections", true),
                retryTimeouts = json.optBoolean("retryTimeouts", false),
                retryUnrecognised = json.optBoolean("retryUnrecognised", false),
                timeoutRetrySeconds = json.optInt("timeoutRetrySeconds", 10).coerceIn(1, 3600),
                unrecognisedRetrySeconds = json.optInt("unrecognisedRetrySeconds", 30).coerceIn(1, 3600),
                timeoutRetryCount = json.optInt("timeoutRetryCount", 4).coerceIn(1, 100),
                unrecognisedRetryCount = json.optInt("unrecognisedRetryCount", 4).coerceIn(1, 100),
                retryServiceUnavailable = json.optBoolean("retryServiceUnavailable", false),
                serviceRetrySeconds = json.optInt("serviceRetrySeconds", 30).coerceIn(1, 3600),
                serviceRetryCount = json.optInt("serviceRetryCount", 4).coerceIn(1, 100),
                ussdTimeoutSeconds = json.optInt("ussdTimeoutSeconds", 40).coerceIn(1, 3600),
                autoReschedule = json.optBoolean("autoReschedule", false),
                rescheduleMinuteOfDay = json.optInt("rescheduleMinuteOfDay", 0).coerceIn(0, 1439),
                access = AccessDuration.read(json),
                adaptive = AdaptiveCodec.read(json),
                verification = VerificationCodec.read(json)
            )
            }
        }.getOrElse { return@synchronized emptyList() }
        // Once the version flag is 1 or more, stored rules are returned as they are. Deleted
        // default offers therefore stay deleted.
        if (preferences.getInt("defaultOffersVersion", 0) >= 1) return@synchronized stored

        // Merge the default offers once, then record that the baseline was applied.
        val merged = DefaultOffers.merge(stored)
        // The merged rules are committed synchronously before the flag is written. A crash between
        // the two steps leaves the flag unset, so the merge runs again instead of being lost.
        // check() throws if the write fails.
        if (merged != stored) save(merged, synchronous = true)
        check(preferences.edit().putInt("defaultOffersVersion", 1).commit())
        merged
    }

    /** Emits once immediately and again whenever the stored rules change. The returned
     *  function unregisters the listener and drops any pending notification. */
    fun observe(onChange: () -> Unit): () -> Unit {
        val handler = Handler(Looper.getMainLooper())
        val notify = Runnable { onChange() }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "rules") {
                // Removing the pending Runnable before posting it again collapses a burst of
                // changes into one onChange call on the main thread.
                handler.removeCallbacks(notify)
                handler.post(notify)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Posts an initial notification so the caller loads the current rules without waiting for
        // a change.
        handler.post(notify)
        // Call the returned function to stop updates. After it runs, no queued callback fires.
        return {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            handler.removeCallbacks(notify)
        }
    }

    /**
     * Every save rewrites the whole "rules" value, which triggers observe() listeners. The default
     * apply() writes in the background. With synchronous set to true, the write goes through
     * commit() and any failure throws.
     */
    fun save(rules: List<BundleRule>, synchronous: Boolean = false) {
        val array = JSONArray()
        rules.forEach { rule ->
            array.put(
                JSONObject()
                    .put("id", rule.id)
                    .put("amountMinor", rule.amountMinor)
                    .put("ussdTemplate", rule.ussdTemplate)
                    .put("enabled", rule.enabled)
                    .put("costMinor", rule.costMinor)
                    .put("commissionMinor", rule.commissionMinor)
                    .put("successResponse", rule.successResponse)
                    .put("name", rule.name)
                    .put("retryEnabled", rule.retryEnabled)
                    .put("retryConnections", rule.retryConnections)
                    .put("retryTimeouts", rule.retryTimeouts)
                    .put("retryUnrecognised", rule.retryUnrecognised)
                    .put("timeoutRetrySeconds", rule.timeoutRetrySeconds)
                    .put("unrecognisedRetrySeconds", rule.unrecognisedRetrySeconds)
                    .put("timeoutRetryCount", rule.timeoutRetryCount)
                    .put("unrecognisedRetryCount", rule.unrecognisedRetryCount)
                    .put("retryServiceUnavailable", rule.retryServiceUnavailable)
                    .put("serviceRetrySeconds", rule.serviceRetrySeconds)
                    .put("serviceRetryCount", rule.serviceRetryCount)
                    .put("ussdTimeoutSeconds", rule.ussdTimeoutSeconds)
                    .put("autoReschedule", rule.autoReschedule)
                    .put("rescheduleMinuteOfDay", rule.rescheduleMinuteOfDay)
                    .put("accessEnabled", rule.access.enabled)
                    .put("accessStartMinute", rule.access.startMinute)
                    .put("accessEndMinute", rule.access.endMinute)
                    .put("accessAction", rule.access.action)
                    .put("accessAlternativeId", rule.access.alternativeId)
                    .put("accessRescheduleMinute", rule.access.rescheduleMinute)
                    .put("adaptive", AdaptiveCodec.encode(rule.adaptive))
                    .put("verification", VerificationCodec.encode(rule.verification))
            )
        }
        val editor = preferences.edit().putString("rules", array.toString())
        if (synchronous) {
            check(editor.commit())
        } else editor.apply()
    }

    /**
     * Private companion, so the lock is reachable only inside RuleStore.
     */
    private companion object {
        // Serializes loading and the one-time default offers seeding.
        val seedLock = Any()
    }
}
