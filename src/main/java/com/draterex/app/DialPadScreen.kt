/*
 * Lets the user enter a customer number, pick one of the given offer rules, and either run a
 * manual order at once or save a scheduled order for a chosen moment in AccessDuration.zone.
 * Screen state holds the raw phone text, the selected rule id, the schedule time in epoch
 * milliseconds, a feedback message and a submitting flag that disables every input. The button
 * builds the order first, then checks selection, time, enablement, order validity and the blocked
 * list in that order. On the IO dispatcher it re-reads the stored rule and records the sale, and
 * the returned message decides whether to arm the scheduler or enqueue USSD.
 */
package com.draterex.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DialPadScreen(
    rules: List<BundleRule>,
    onRecorded: () -> Unit,
    modifier: Modifier = Modifier,
    scheduled: Boolean = false
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Defaults to one hour ahead (60 * 60_000 = 3,600,000 ms). rememberSaveable keeps this value,
    // the phone and the selection across configuration changes, while feedback and submitting
    // start fresh.
    var runAt by rememberSaveable { mutableLongStateOf(System.currentTimeMillis() + 60 * 60_000) }
    var phone by rememberSaveable { mutableStateOf("") }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (scheduled) {
            Text("Schedule order", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Choose when this phone should process the order. Kenya time (EAT).",
                style = MaterialTheme.typography.bodySmall
            )
            // runAt is shown in AccessDuration.zone, not the device zone, so the picker defaults
            // and button labels follow that zone. It is recomputed on every recomposition after
            // runAt changes.
            val time = Instant.ofEpochMilli(runAt).atZone(AccessDuration.zone)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // DatePickerDialog months are zero-based, hence month + 1 when reading and
                // monthValue - 1 when seeding. The current time of day is kept with seconds and
                // nanos cleared, and any stale error is dropped.
                OutlinedButton(
                    onClick = {
                        DatePickerDialog(context, { _, year, month, day ->
                            runAt = LocalDate.of(year, month + 1, day)
                                .atTime(time.toLocalTime().withSecond(0).withNano(0))
                                .atZone(AccessDuration.zone)
                                .toInstant()
                                .toEpochMilli()
                            feedback = null
                        }, time.year, time.monthValue - 1, time.dayOfMonth).show()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !submitting
                ) {
                    Text(time.format(DateTimeFormatter.ofPattern("dd MMM yyyy")))
                }
                // Replaces only hour and minute on the same zoned date, in 24-hour mode. For
                // example, 14 Mar 09:30 with 18:05 picked becomes 14 Mar 18:05:00.000 in that
                // zone.
                OutlinedButton(
                    onClick = {
                        TimePickerDialog(context, { _, hour, minute ->
                            runAt = time.withHour(hour).withMinute(minute)
                                .withSecond(0).withNano(0).toInstant().toEpochMilli()
                            feedback = null
                        }, time.hour, time.minute, true).show()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !submitting
                ) {
                    Text(time.format(DateTimeFormatter.ofPattern("HH:mm")))
                }
            }
            Text(
                "Keep this phone on and processing enabled. The offer's available hours still apply. Manage saved orders under Recent transactions → Scheduled.",
                style = MaterialTheme.typography.bodySmall
            )
            // Appears only while RescheduleScheduler.exactAllowed returns false. Tapping hands off
            // to RescheduleScheduler.requestPermission.
            if (!RescheduleScheduler.exactAllowed(context)) {
                TextButton(onClick = { RescheduleScheduler.requestPermission(context) }) {
                    Text("Required: allow exact alarms for this app")
                }
            }
        }
        // Any edit clears feedback. The text is passed raw to ManualOrder.create or
        // ScheduledOrderPolicy.create, and a null result from either shows the invalid-number
        // message.
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it; feedback = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Customer number") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )

        Text("Select an offer", style = MaterialTheme.typography.titleMedium)

        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This hint depends on the unfiltered list, so in scheduled mode with rules present
            // but none enabled, the list simply shows no cards.
            if (rules.isEmpty()) {
                item {
                    Text(
                        text = "No offers yet. Add one in the Offers tab to run a transaction.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // Scheduled mode offers only enabled rules. Items are keyed by id, and LazyColumn
            // requires those keys to be unique.
            val selectable = if (scheduled) rules.filter { it.enabled } else rules
            items(selectable, key = { it.id }) { rule ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !submitting) {
                            selectedId = rule.id
                            feedback = null
                        }
                ) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedId == rule.id,
                            onClick = {
                                selectedId = rule.id
                                feedback = null
                            },
                            enabled = !submitting
                        )
                        Column(Modifier.weight(1f)) {
                            Text(rule.name.ifBlank { "Unnamed offer" })
                            // amountMinor is read with scale 2, so 12345 shows as "Ksh 123.45" and
                            // 500 as "Ksh 5.00".
                            Text(
                                "Ksh ${BigDecimal.valueOf(rule.amountMinor, 2).toPlainString()}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }

        feedback?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Button(
            onClick = {
                if (submitting) return@Button
                val rule = rules.firstOrNull { it.id == selectedId }
                val order = rule?.let {
                    if (scheduled) {
                        ScheduledOrderPolicy.create(
                            it, phone, "SCHEDULED-${UUID.randomUUID()}", runAt, System.currentTimeMillis()
                        )
                    } else {
                        ManualOrder.create(it, phone, "MANUAL-${UUID.randomUUID()}")
                    }
                }
                when {
                    rule == null -> {
                        feedback = "Select an offer."
                    }
                    scheduled && runAt <= System.currentTimeMillis() -> {
                        feedback = "Choose a future date and time."
                    }
                    scheduled && !rule.enabled -> {
                        feedback = "Select an enabled offer."
                    }
                    order == null -> {
                        feedback = "Enter a valid Kenyan customer number and check the saved offer template."
                    }
                    else -> {
                        val sale = order
                        // The blocked set is matched against the phone held in the built order's
                        // payment, not the raw field text.
                        if (CustomerPreferences.blocked(context).contains(sale.payment.phone)) {
                            feedback = "This customer is blocked."
                        } else {
                            // Setting this before launching disables the inputs and the button.
                            // Together with the early return at the top of onClick, it stops a
                            // second tap from recording twice.
                            submitting = true
                            keyboard?.hide()
                            focus.clearFocus()
                            scope.launch {
                                val message = withContext(Dispatchers.IO) {
                                    // Rules are re-read from storage off the main thread.
                                    // singleOrNull yields null if the id is missing or appears
                                    // more than once, and that null then fails the equality check
                                    // in scheduled mode.
                                    val latest = RuleStore(context).load()
                                        .singleOrNull { it.id == rule.id }
                                    when {
                                        scheduled && latest != rule ->
                                            "Offer changed. Select it again before scheduling."
                                        // Time is checked again because runAt can fall into the
                                        // past between the tap and this background step.
                                        scheduled && runAt <= System.currentTimeMillis() ->
                                            "Choose a future date and time."
                                        else -> SalesStore(context).record(sale)
                                    }
                                }
                                // Success is judged only by this message prefix. Any other string
                                // from SalesStore.record, or one of the two messages above, is
                                // shown as feedback.
                                if (message.startsWith("Payment recorded.")) {
                                    // A scheduled sale is left for the alarm scheduler to process,
                                    // while a manual sale is handed straight to AutomaticUssd.
                                    // onRecorded runs only after one of these.
                                    if (scheduled) RescheduleScheduler.arm(context)
                                    else AutomaticUssd.enqueue(context, sale)
                                    onRecorded()
                                } else {
                                    feedback = message
                                }
                                // Re-enables the screen after both success and failure so the user
                                // can correct the input and retry.
                                submitting = false
                            }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting
        ) {
            // While submitting, the label reflects the mode in progress, so the user sees which
            // action is running.
            Text(
                if (submitting) {
                    if (scheduled) "Saving…" else "Starting…"
                } else if (scheduled) "Schedule order" else "Run"
            )
        }
    }
}
