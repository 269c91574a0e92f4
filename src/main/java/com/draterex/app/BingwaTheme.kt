/*
 * Keeps the light or dark choice in the display_settings preferences under light_mode and applies
 * it to the whole UI. BingwaTheme reads the stored value into state, listens for later writes to
 * that key, and provides both the flag and the matching color scheme to its content.
 * AppearanceSettings only writes the preference; the switch changes once the theme's listener has
 * updated the state.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** True while the light scheme is shown; read through [BingwaColors.isLight]. */
val LocalLightMode = staticCompositionLocalOf { false }

// The choice is kept with the other display preferences (ScreenAwake); dark is the default.
private fun displayPreferences(c: Context) = c.getSharedPreferences("display_settings", Context.MODE_PRIVATE)

@Composable
fun BingwaTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { displayPreferences(context) }
    // Read once per composition and false when never stored; later changes arrive only through the
    // listener.
    var light by remember { mutableStateOf(prefs.getBoolean("light_mode", false)) }
    // Follows the stored choice, so a change in Settings applies at once.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key -> if (key == "light_mode") light = p.getBoolean(key, false) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistered on dispose, so a removed theme stops receiving writes.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // A static local, so a change recomposes the whole content subtree, not just the readers of
    // the flag.
    CompositionLocalProvider(LocalLightMode provides light) {
        MaterialTheme(colorScheme = if (light) BingwaColors.LightScheme else BingwaColors.Scheme, content = content)
    }
}

@Composable
fun AppearanceSettings() {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        Text("Light mode", Modifier.weight(1f))
        // Holds no state of its own. The write with apply() reaches the theme's listener, and only
        // then does isLight, and so this switch, change.
        Switch(checked = BingwaColors.isLight, onCheckedChange = { displayPreferences(context).edit().putBoolean("light_mode", it).apply() })
    }
}
