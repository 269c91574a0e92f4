/*
 * Saves one SitelinkDraft per account as a JSON string under the key draft in private shared
 * preferences. save writes the draft and load parses it back, so both must use the same field
 * names and route shape.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.security.MessageDigest

internal class SitelinkDraftStore(context: Context, account: String) {
  // Drafts are kept per account in a preferences file named after a hash of the account
  private val suffix = MessageDigest.getInstance("SHA-256").digest(account.trim().lowercase().toByteArray()).joinToString("") { "".format(it.toInt() and 255) }
  private val prefs: SharedPreferences = context.getSharedPreferences("sitelink_draft_$suffix", Context.MODE_PRIVATE)
  /**
   * Any parse failure, such as a route missing deviceId, offerId or version, throws away the whole
   * stored draft and returns empty defaults.
   */
  fun load(): SitelinkDraft = runCatching {
    // With nothing saved, "{}" parses to a draft whose fields are all defaults.
    val value = JSONObject(prefs.getString("draft", "{}").orEmpty())
    val offers = value.optJSONObject("offers") ?: JSONObject()
    val routes = value.optJSONObject("routes") ?: JSONObject()
    SitelinkDraft(value.optString("name"), value.optString("payout"), offers.keys().asSequence().associateWith(offers::optString), value.optString("url"), value.optBoolean("live"), routes.keys().asSequence().associateWith { val route = routes.getJSONObject(it); SitelinkRoute(route.getString("deviceId"), route.getString("offerId"), route.getString("version")) })
  }.getOrDefault(SitelinkDraft())
  fun save(draft: SitelinkDraft): Boolean {
    val routes = JSONObject().apply { draft.routes.forEach { put(it.key, JSONObject().put("deviceId", it.value.deviceId).put("offerId", it.value.offerId).put("version", it.value.version)) } }
    // commit writes synchronously and its result is returned, so callers learn whether the write
    // failed.
    return prefs.edit()
      .putString("draft", JSONObject().put("name", draft.name).put("payout", draft.payout).put("offers", JSONObject(draft.offers)).put("url", draft.url).put("live", draft.live).put("routes", routes).toString())
      .commit()
  }
}
