/*
 * Fetches the account's linked phones from the server and lets the user pick which phone receives
 * orders for a bundle rule. loadSitelinkPhones turns the response's "devices" array into
 * SitelinkPhone objects, each with its saved offers. SitelinkPhonePicker shows those phones in a
 * dropdown, adding this phone (built from local rules) when the server list lacks it, and reports
 * the pick through onSelect as a SitelinkRoute.
 */
package com.draterex.app

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONObject

internal suspend fun loadSitelinkPhones(c: Context): List<SitelinkPhone> {
    // Posts an empty body with the session token and device id; a missing "devices" or "offers"
    // array, or a missing id or name, throws a JSONException instead of giving an empty list.
    val result = tokenApi("/sitelink/phones", JSONObject(), AccountSession.token(c), deviceId = AppDevice.id(c))
    val values = result.getJSONArray("devices")
    return (0 until values.length()).map { i ->
        val item = values.getJSONObject(i)
        val offers = item.getJSONArray("offers")
        // A missing state defaults to "active"; a missing seen becomes 0.
        SitelinkPhone(
            id = item.getString("id"), name = item.getString("name"), state = item.optString("state", "active"),
            seen = item.optLong("seen"),
            offers = (0 until offers.length()).map { j ->
                val offer = offers.getJSONObject(j)
                SitelinkTargetOffer(offer.getString("id"), offer.getString("name"), offer.getLong("amountMinor"), offer.getString("version"))
            }
        )
    }
}

@Composable
internal fun SitelinkPhonePicker(
    rule: BundleRule,
    route: SitelinkRoute?,
    phones: List<SitelinkPhone>,
    currentId: String,
    rules: List<BundleRule>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onSelect: (SitelinkRoute) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val localPhone = SitelinkPhone(
        currentId, "This phone", "active", System.currentTimeMillis(),
        rules.map { SitelinkTargetOffer(it.id, it.name, it.amountMinor, RemoteOfferCodec.version(it)) }
    )
    // With current id C and server phones A and B, choices become [This phone, A, B]; if C is
    // listed, the server's entry is used and the local one is dropped.
    val choices = if (phones.any { it.id == currentId }) phones else listOf(localPhone) + phones
    val selectedId = route?.deviceId ?: currentId
    val selected = choices.firstOrNull { it.id == selectedId }
    // If the route names a phone absent from choices, the label shows only the first 8 characters
    // of its id.
    val label = selected?.name ?: "Selected phone (${selectedId.take(8)})"
    Box {
        // Opening the menu also requests a refresh so statuses update while it is shown.
        OutlinedButton(onClick = { open = true; onRefresh() }) {
            Text("Send orders to: $label")
        }
        DropdownMenu(open, { open = false }) {
            choices.forEach { phone ->
                val offer = phone.target(rule)
                // The onClick below uses offer!!, relying on items being enabled only when an
                // offer exists.
                val enabled = phone.state == "active" && offer != null
                DropdownMenuItem(
                    enabled = enabled,
                    text = {
                        // A phone not seen for 45 seconds counts as offline
                        Text(phone.name + when {
                            // Branch order matters: "Unavailable" and "Offer not saved" win over
                            // "Checking…", which hides the online check.
                            phone.state != "active" -> " • Unavailable"
                            offer == null -> " • Offer not saved"
                            refreshing -> " • Checking…"
                            // A seen of 0 always exceeds 45,000 ms here, so that phone shows as
                            // offline.
                            System.currentTimeMillis() - phone.seen > 45_000L -> " • Offline"
                            else -> " • Online"
                        })
                    },
                    onClick = { onSelect(SitelinkRoute(phone.id, offer!!.id, offer.version)); open = false },
                )
            }
        }
    }
}
