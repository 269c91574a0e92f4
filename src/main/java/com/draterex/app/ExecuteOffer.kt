/*
 * Applies a remote edit or enable toggle to one stored offer rule. It rejects the change when the
 * offer is missing, has changed since the portal read it, would leave its access unselectable, or
 * would reuse another offer's amount. Otherwise it saves the whole list with that offer replaced
 * in place.
 */
package com.draterex.app

import android.content.Context
import org.json.JSONObject

private fun fail(message: String) = RemoteAccess.RemoteOutcome(false, message)

private fun done(message: String) = RemoteAccess.RemoteOutcome(true, message)

internal fun executeOffer(
    c: Context,
    payload: JSONObject,
    action: String
): RemoteAccess.RemoteOutcome {
    val store = RuleStore(c); val rules = store.load()
    // singleOrNull gives null for zero or for several matching ids, so both cases fail here.
    val old = rules.singleOrNull { it.id == payload.optString("offerId") }
    if (old == null) return fail("Offer unavailable")
    // the version check only applies when the portal sends an expected version
    if (payload.has("expectedVersion") &&
        RemoteOfferCodec.version(old) != payload.getString("expectedVersion")
    ) return fail("Offer changed on the phone; refresh and edit again")
    val updated = if (action == "offerEdit")
        RemoteOfferCodec.decode(old, payload.getJSONObject("config"))
    else {
        // optBoolean defaults to false, so a payload without expectedEnabled only passes while the
        // offer is disabled.
        if (old.enabled != payload.optBoolean("expectedEnabled"))
            return fail("Offer changed; refresh portal")
        old.copy(enabled = payload.getBoolean("enabled"))
    }
    if (!AccessDuration.selectable(updated.access, updated.id, rules))
        return fail("Choose another enabled alternative offer")
    if (rules.any { it.id != updated.id && it.amountMinor == updated.amountMinor })
        return fail("Another offer already uses this amount")
    store.save(
        rules.map { if (it.id == old.id) updated else it }, true
    )
    return done("Offer updated on this phone")
}
