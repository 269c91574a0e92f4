/*
 * Renders the card for one selected offer inside a column. A server JSON entry for the id takes
 * priority for the name and amount; otherwise the local BundleRule supplies them, with fallback
 * labels when no usable name exists. Only offers with a local rule get the phone picker, whose
 * refresh and route callbacks write the shared phone, error and route states. Every card ends with
 * a Remove button that drops the id from the shared selection.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.SitelinkOfferContent(
    id: String,
    rule: BundleRule?,
    context: Context,
    rules: List<BundleRule>,
    signedIn: Boolean,
    refreshingPhones: MutableState<Boolean>,
    scope: CoroutineScope,
    account: String,
    phones: MutableState<List<SitelinkPhone>>,
    phoneError: MutableState<String?>,
    routes: MutableState<Map<String, SitelinkRoute>>,
    serverOffers: MutableState<Map<String, JSONObject>>,
    feedback: MutableState<String?>,
    selected: MutableState<Map<String, String>>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Prefer the name stored on the server, then the local rule's name
        val serverOfferName = serverOffers.value[id]?.optString("name")
            ?: if (rule == null) {
                "Offer no longer available"
            } else {
                // optString returns a string rather than null, so these fallbacks run only when
                // serverOffers has no entry for id.
                val localName = rule.name
                // A null local name reads like a missing rule, whereas a blank name still shows a
                // generic label.
                if (localName == null) {
                    "Offer no longer available"
                } else {
                    if (localName.isBlank()) "Saved offer" else localName
                }
            }
        Text(serverOfferName, fontWeight = FontWeight.SemiBold)
        if (serverOffers.value[id] != null) {
            // getValue cannot miss because of the check above; the server amountMinor overrides
            // the rule's amount, and getLong throws if that key is absent or not numeric.
            Text("KSh ${EngagementTopup.money(serverOffers.value.getValue(id).getLong("amountMinor"))}")
        } else if (rule != null) {
            // The disabled marker appears only on the local-rule price line, never when a server
            // entry supplies the amount.
            val disabledSuffix = if (!rule.enabled) " \u2022 Disabled in BP" else ""
            Text("KSh ${EngagementTopup.money(rule.amountMinor)}$disabledSuffix")
        }
        // Marks offers known only from the server, with no matching local rule.
        if (rule == null && serverOffers.value[id] != null) {
            Text(
                "Saved on your selected delivery phone",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (rule != null) {
            val routeForOffer = routes.value[id]
            val deviceId = AppDevice.id(context)
            // Keying remember on every input rebuilds the action only when one of them changes, so
            // the picker keeps a stable callback across recompositions.
            val onRefreshPhones = remember(
                signedIn,
                refreshingPhones,
                scope,
                context,
                account,
                phones,
                phoneError
            ) {
                RefreshPhonesAction(
                    signedIn,
                    scope,
                    refreshingPhones,
                    context,
                    account,
                    phones,
                    phoneError
                )
            }
            val onRouteChosen = remember(routes, id) {
                RouteChosenHandler(id, routes, feedback)
            }
            SitelinkPhonePicker(
                rule,
                routeForOffer,
                phones.value,
                deviceId,
                rules,
                refreshingPhones.value,
                onRefreshPhones,
                onRouteChosen
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The deselect action is likewise recreated only when the selection state or id
            // changes.
            val onDeselect = remember(selected, id) {
                DeselectOfferAction(id, selected, feedback)
            }
            TextButton(onClick = onDeselect) {
                Text("Remove")
            }
        }
    }
}
