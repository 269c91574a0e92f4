/*
 * Routes a menu page to its screen and draws simple pages in place. Four pages are handed to
 * dedicated screens before any local state is created. Every other page gets a scrolling column
 * whose content depends on the page. A shared feedback line under the column shows the result of
 * save, open or launch actions. Link values live in the "menu_settings" preferences, and the SIM
 * slot and SMS capture flag are read from or written to other preference files.
 */
package com.draterex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URI

/**
 * Each early return happens before any remember call, so a page handled elsewhere never allocates
 * this screen's preferences or feedback state.
 */
@Composable
fun MenuFeatureScreen(page: AppPage, rules: List<BundleRule>, modifier: Modifier = Modifier) {
    if (page == AppPage.SiteLink) {
        SitelinkScreen(rules, modifier)
        return
    }
    if (page == AppPage.Settings) {
        SimSettingsScreen(modifier)
        return
    }
    if (page == AppPage.AutoReplies) {
        AutomaticRepliesScreen(modifier)
        return
    }
    if (page == AppPage.Updates) {
        AppUpdatesScreen(modifier)
        return
    }
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("menu_settings", Context.MODE_PRIVATE) }
    // Keying on page clears any old message when the user switches to another page.
    val feedback = remember(page) { mutableStateOf<String?>(null) }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        when (page) {
            AppPage.SiteLink, AppPage.Community -> {
                // Each link page stores its value under its own preference key, so the two links
                // never overwrite each other.
                val key = if (page == AppPage.SiteLink) "site_url" else "community_url"
                // The field starts from the saved value, or empty if none exists. It is loaded
                // again only when the page changes, so edits are not saved until the user presses
                // Save.
                val url = remember(page) { mutableStateOf(prefs.getString(key, "").orEmpty()) }
                Text(if (page == AppPage.SiteLink) "Site Link" else "Community", style = MaterialTheme.typography.headlineSmall)
                Text(if (page == AppPage.SiteLink) "Save the website you want to open from Bingwa Sales." else "Save your community invitation or group website link.")
                OutlinedTextField(url.value, { url.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("HTTPS link") })
                // Only HTTPS links with a host and without user info are accepted
                val parsed = runCatching { val u = URI(url.value.trim()); u.scheme == "https" && !u.host.isNullOrBlank() && u.userInfo == null }.getOrDefault(false)
                // The trimmed text is saved, not the raw field value, so leading or trailing
                // spaces are never stored.
                Button(onClick = { if (!parsed) feedback.value = "Enter a valid HTTPS link." else { prefs.edit().putString(key, url.value.trim()).apply(); feedback.value = "Link saved." } }) { Text("Save link") }
                // Open is disabled unless the link parses, and openIntent reports failures instead
                // of crashing.
                OutlinedButton(onClick = { openIntent(context, feedback, Intent(Intent.ACTION_VIEW, Uri.parse(url.value.trim()))) }, enabled = parsed) { Text("Open") }
            }
            AppPage.FallbackPlans -> { Text("Fallback plans", style = MaterialTheme.typography.headlineSmall); Card(Modifier.fillMaxWidth()) { Text("No fallback plans are set up yet.", Modifier.padding(16.dp)) } }
            AppPage.Connect -> {
                Text("Hybrid Connect", style = MaterialTheme.typography.headlineSmall)
                Text("Device: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE}")
                // If no slot is stored, the default of 0 is shown as "SIM 1". A stored 1 is shown
                // as "SIM 2", and any negative value is shown as "Not selected".
                val slot = context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).getInt("ussd_slot", 0)
                Text("Fulfillment SIM preference: ${if (slot >= 0) "SIM ${slot + 1}" else "Not selected"}. Advanced mode can start configured USSD after matching payment SMS. Remote device connection is not connected yet.")
            }
            AppPage.Updates -> { Text("App updates", style = MaterialTheme.typography.headlineSmall); val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unknown" }; Text("Installed version: $version"); Text("No release feed is configured yet. Update checks will be available when the app has a release download service.") }
            // Capture is turned off before the activity finishes. If the context is not an
            // Activity, the cast gives null and the app stays open.
            AppPage.Logout -> { Text("Sign out", style = MaterialTheme.typography.headlineSmall); Text("Account sign-in is not configured. You can pause SMS recording and close Bingwa Sales; saved records and paid access stay on this device."); Button(onClick = { context.getSharedPreferences("sms_capture", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply(); (context as? Activity)?.finish() }) { Text("Sign out and close app") } }
            else -> Unit
        }
        // Feedback is drawn after the page content, so it appears at the bottom of every page
        // shown here.
        feedback.value?.let { Text(it) }
    }
}

/**
 * startActivity throws when no app can handle the intent. Any failure is turned into a message in
 * the shared feedback state.
 */
private fun openIntent(context: Context, feedback: MutableState<String?>, intent: Intent) {
    runCatching { context.startActivity(intent) }.onFailure { feedback.value = "No app is available to open this on the current device." }
}
