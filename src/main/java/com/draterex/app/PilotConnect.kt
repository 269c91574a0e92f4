/*
 * Shows the Pilot Connect screen, which pairs this phone with Relay phones and reports whether
 * payments can reach it over the cloud relay or the local network. Two loops refresh state while
 * the page is shown. The cloud loop restarts whenever internet availability changes, and it clears
 * cloudConfirmed until a status call succeeds. The local loop re-reads the LAN links every second.
 * Each recomposition merges both sources, hides cloud links marked deleted on this phone, and
 * works out the status dot and label. The switch saves the receive setting. The dialog deletes a
 * link on the device first and syncs the deletion in the background only when the relay is online.
 */
package com.draterex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray

@Composable fun PilotConnectPage(modifier:Modifier=Modifier){
// enabled and code are read only once, when the page first composes. After that, only the switch
// changes enabled.
val c=LocalContext.current;val prefs=remember{RelayInbox.prefs(c)};val scope=rememberCoroutineScope();var enabled by remember{mutableStateOf(RelayInbox.eligible(c))};val code=remember{LanInbox.code(c)};var message by remember{mutableStateOf("")};val internetAvailable by rememberInternetAvailable(c);var cloudConfirmed by remember{mutableStateOf(false)};var links by remember{mutableStateOf(JSONArray())};var localLinks by remember{mutableStateOf(listOf<LanInbox.Link>())};var deleteLink by remember{mutableStateOf<LanInbox.Link?>(null)}
// Poll the cloud relay status every 3 seconds while the page is shown.
LaunchedEffect(internetAvailable){cloudConfirmed=false;while(true){if(RelayInbox.online(c)){runCatching{AppDevice.register(c);RelayInbox.syncCode(c);withTimeout(8000){pilotConnectStatus(c)}}.onSuccess{links=it.getJSONArray("links");cloudConfirmed=true;message=""}.onFailure{cloudConfirmed=false;message="Local Wi-Fi or hotspot pairing is available."}}else cloudConfirmed=false;delay(3000)}}
// This loop runs for as long as the page stays in composition, and it is cancelled together with
// it. It gives a new local connection a delay of at most about one second before it shows.
LaunchedEffect(Unit){while(true){localLinks=LanInbox.links(c);delay(1000)}}
// Hides any cloud link whose id has been deleted on this phone, so a deletion shows at once,
// before the cloud learns of it.
val visibleCloud=(0 until links.length()).map{links.getJSONObject(it)}.filter{!LanInbox.deleted(c,it.optString("id"))}
// Cloud links count only after a status call has succeeded under the current internet state. Right
// after connectivity returns, cloudConfirmed is false, so only local links can make the page
// online.
val online=localLinks.any{it.connected}||(internetAvailable&&cloudConfirmed&&visibleCloud.any{it.optBoolean("online")})
Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){
// Paused takes priority over every other state. The dot is green only when the setting is enabled
// and some link is online.
Text("Pilot Connect",style=MaterialTheme.typography.headlineSmall);Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(10.dp)){Box(Modifier.size(12.dp).background(if(enabled&&online)BingwaColors.mint else BingwaColors.error,CircleShape));Text(if(!enabled)"Paused"else if(online)"Connected"else if(visibleCloud.isEmpty()&&localLinks.isEmpty())"No Relay linked"else"Relay offline",style=MaterialTheme.typography.titleMedium)}
Card(Modifier.fillMaxWidth()){Column(Modifier.padding(18.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Text("Phone pairing code",style=MaterialTheme.typography.titleMedium);SelectionContainer{Text(code,style=MaterialTheme.typography.headlineMedium)};Text("Enter in Pilot Relay. This code does not expire.",style=MaterialTheme.typography.bodySmall)}}
// Stores the current account email next to the flag, then calls RelayInbox.ensure with the new
// setting.
Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){Text("Receive payments",Modifier.weight(1f));Switch(enabled,{enabled=it;prefs.edit().putBoolean("enabled",it).putString("owner",AccountSession.email(c)).apply();RelayInbox.ensure(c)})}
Text("Linked Relay phones",style=MaterialTheme.typography.titleMedium)
// Merge cloud links into the local ones; a local name and connection take precedence.
val rows=localLinks.associateBy{it.id}.toMutableMap();visibleCloud.forEach{val id=it.optString("id");val known=rows[id];rows[id]=LanInbox.Link(id,known?.name?:it.getString("name"),known?.connected==true||(internetAvailable&&cloudConfirmed&&it.optBoolean("online")))}
// rows is empty only when neither source has a visible link. A relay present in both sources
// appears once: for example, a local link "a" that is offline plus a confirmed cloud "a" that is
// online gives one row with the local name, marked Online.
if(rows.isEmpty())Text("No phones linked yet.")
// A blank id cannot be chosen for deletion.
rows.values.forEach{row->Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){Text(row.name+if(row.connected)" · Online" else " · Offline",Modifier.weight(1f));if(row.id.isNotBlank())TextButton({deleteLink=row}){}}}
if(message.isNotBlank())Text(message)}
// The dialog appears while deleteLink is set. Any outcome, including a failed save, clears it.
deleteLink?.let{link->AlertDialog(onDismissRequest={deleteLink=null},title={Text("Delete ${link.name}?")},text={},confirmButton={
TextButton({runCatching{LanInbox.delete(c,link.id)}.onSuccess{deleteLink=null;localLinks=LanInbox.links(c);message="Phone deleted. Reconnect it explicitly to add it again."
// Reloading localLinks here removes the row at once instead of waiting for the next poll. The
// cloud sync runs on the IO dispatcher and is tried only while the relay reports online.
if(RelayInbox.online(c))scope.launch(Dispatchers.IO){syncDeletesSafely(c)}}.onFailure{message="Unable to save the deletion. Please try again.";deleteLink=null}}){}},dismissButton={TextButton({deleteLink=null}){}})}
}
