/*
 * Runs a stress test of sale saving and loading from a screen where the user picks 100, 1000 or
 * 10000 records. Start launches a background thread that drives a StressRunner against a
 * SalesStore, and the runner's progress text reaches the screen through a main-thread Handler.
 * Pause and Cancel only set flags on the current runner. The final report is kept in the
 * "stress_report" preferences, so it appears again when the screen is next opened.
 */
package com.draterex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread

@Composable
fun StressTestScreen() {
    val context = LocalContext.current.applicationContext
    val prefs = remember { context.getSharedPreferences("stress_report", Context.MODE_PRIVATE) }
    var count by remember { mutableStateOf(1000) }
    var running by remember { mutableStateOf(false) }
    var paused by remember { mutableStateOf(false) }
    // Starts from the saved report, so a run that ended with the process dying shows the
    // interruption note on the next visit.
    var message by remember { mutableStateOf(prefs.getString("report", "Ready") ?: "") }
    var results by remember { mutableStateOf(listOf<Sale>()) }
    var runner by remember { mutableStateOf<StressRunner?>(null) }
    // The worker thread must not touch Compose state directly, so every update it makes is posted
    // through this Handler.
    val main = remember { Handler(Looper.getMainLooper()) }

    // When the screen leaves composition, the runner is flagged as cancelled and unpaused; the
    // thread is not waited for.
    DisposableEffect(Unit) { onDispose { runner?.let { it.cancelled.set(true); it.paused.set(false) } } }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Bingwa Pilot · Stress test", style = MaterialTheme.typography.headlineSmall)
        Text("Isolated test data. No real USSD or SMS.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(100, 1000, 10000).forEach { v -> FilterChip(count == v, { count = v }, label = { Text("$v") }, enabled = !running) } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                running = true; paused = false; results = emptyList(); message = "Starting…"
                // Replaced by the real report when the run finishes; stays if the process dies mid-run.
                prefs.edit().putString("report", "Previous test was interrupted before completing.").commit()
                // n copies count at press time, so the worker never reads Compose state.
                val test = StressRunner(); runner = test; val n = count
                thread(name = "bingwa-stress") {
                    val store = SalesStore(context)
                    // A false result from save becomes an IllegalStateException with "Save failed"
                    // through check.
                    val report = test.run(n, { check(store.save(it)) { "Save failed" } }, { store.load() }) { t -> main.post { message = t } }
                    prefs.edit().putString("report", report).commit()
                    // If the final load throws, the list shows empty instead of the thread
                    // crashing.
                    val loaded = runCatching { store.load() }.getOrDefault(emptyList())
                    main.post { running = false; results = loaded; paused = false }
                }
            }, enabled = !running) { Text("Start") }
            // The local paused state flips first, then the new value is copied into the runner's
            // flag.
            if (running) { Button({ paused = !paused; runner?.paused?.set(paused) }) { Text(if (paused) "Resume" else "Pause") }; TextButton({ runner?.cancelled?.set(true) }) { Text("Cancel") } }
        }
        if (running) LinearProgressIndicator(Modifier.fillMaxWidth())
        // LazyColumn rejects duplicate keys, so payment references in the loaded sales must be
        // unique.
        LazyColumn(Modifier.weight(1f)) { item { Text(message, style = MaterialTheme.typography.bodySmall) }; items(results, key = { it.payment.reference }) { sale -> Text("${sale.payment.phone}/${sale.offerName} · ${sale.source} · ${sale.status}") } }
    }
}
