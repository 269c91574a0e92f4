/*
 * A Compose settings page edits an OfferAccess value: the daily available hours and what happens
 * to requests that arrive outside them. Every edit goes into a local draft, and the caller sees
 * nothing until Save passes its checks, which then sends the draft to onChange and closes the page
 * through onBack. Times are held as minutes from midnight and are chosen with platform
 * TimePickerDialogs in 24-hour mode. The alternative-offer choices come from rules, with the offer
 * being edited left out.
 */
package com.draterex.app

import android.app.TimePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun AccessDurationPage(
    value: OfferAccess,
    editingId: String?,
    rules: List<BundleRule>,
    onChange: (OfferAccess) -> Unit,
    onBack: () -> Unit,
) {
    // Because remember is keyed on value, a new value from the caller replaces the draft and drops
    // any unsaved edits.
    var draft by remember(value) { mutableStateOf(value) }
    // Every edit handler below sets this back to null, so a message from a failed Save is cleared
    // as soon as the user changes anything.
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // System back leaves the page the same way as the Back button, without calling onChange, so
    // the draft is thrown away.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        TextButton(onBack) { Text("Back") }
        Text("Access duration", style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Set available hours", Modifier.weight(1f))
            Switch(draft.enabled, { draft = draft.copy(enabled = it); error = null })
        }
        // Turning the switch off only hides these controls. The copy keeps the times, the action
        // and the alternative, and they are saved along with enabled.
        if (draft.enabled) {
            Text("Daily · Kenya time", style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton({
                    // The picker opens at the stored minute split into hour and minute, so 570
                    // shows as 9:30. Picking 18:45 stores 18*60+45 = 1125.
                    TimePickerDialog(context, { _, h, m ->
                        draft = draft.copy(startMinute = h * 60 + m); error = null
                    }, draft.startMinute / 60, draft.startMinute % 60, true).show()
                }, Modifier.weight(1f)) { Text("From ${ReschedulePolicy.formatTime(draft.startMinute)}") }
                OutlinedButton({
                    TimePickerDialog(context, { _, h, m ->
                        draft = draft.copy(endMinute = h * 60 + m); error = null
                    }, draft.endMinute / 60, draft.endMinute % 60, true).show()
                }, Modifier.weight(1f)) { Text("Until ${ReschedulePolicy.formatTime(draft.endMinute)}") }
            }
            Text("When unavailable", style = MaterialTheme.typography.titleSmall)
            // The first item of each pair is the code stored in draft.action, and the branches
            // below compare against it. The label is only shown on screen.
            val options = listOf(
                "notify" to "Keep unprocessed / notify customer",
                "reschedule" to "Reschedule at a chosen time",
                "alternative" to "Run alternative offer",
            )
            options.forEach { (action, label) ->
                Row(Modifier.fillMaxWidth().clickable { draft = draft.copy(action = action); error = null }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(draft.action == action, { draft = draft.copy(action = action); error = null })
                    Text(label)
                }
            }
            if (draft.action == "reschedule") {
                OutlinedButton({
                    TimePickerDialog(context, { _, h, m ->
                        draft = draft.copy(rescheduleMinute = h * 60 + m); error = null
                    }, draft.rescheduleMinute / 60, draft.rescheduleMinute % 60, true).show()
                }, Modifier.fillMaxWidth()) { Text("Every day at ${ReschedulePolicy.formatTime(draft.rescheduleMinute)} · Kenya time") }
                Text(
                    "Orders received outside available hours wait for the next chosen time. " +
                        "Scheduled orders can run at this time even when it is outside available hours.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (draft.action == "notify") Text(
                "No automatic reschedule or USSD request. Set the message in Automatic replies: Outside available hours.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (draft.action == "alternative") {
                // The list leaves out the offer being edited, disabled offers, and offers whose
                // ussdTemplate fails isValidTemplate. When editingId is null, no offer is left out
                // by id.
                val candidates = rules.filter { it.id != editingId && it.enabled && isValidTemplate(it.ussdTemplate) }
                Text(
                    "If no alternative is selected or available, keep the request unprocessed " +
                        "and use the outside-hours reply. It will not be rescheduled automatically.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // An empty alternativeId means no alternative is selected, which the note above
                // treats as keeping the request unprocessed.
                TextButton({ draft = draft.copy(alternativeId = ""); error = null }) { Text("Keep unprocessed") }
                if (candidates.isEmpty()) Text("Add another enabled offer.")
                // The list is capped at 180dp and scrolls inside the page's own scroll, so a long
                // rules list does not push Save far down.
                Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                    candidates.forEach { candidate ->
                        Row(Modifier.fillMaxWidth().clickable { draft = draft.copy(alternativeId = candidate.id); error = null },
                            verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(draft.alternativeId == candidate.id, { draft = draft.copy(alternativeId = candidate.id); error = null })
                            // amountMinor is read with scale 2, so 15000 is shown as "Ksh 150.00"
                            // when the offer has a blank name.
                            Text(candidate.name.ifBlank { "Ksh ${BigDecimal.valueOf(candidate.amountMinor, 2).toPlainString()}" })
                        }
                    }
                }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({
            // The checks run in order and stop at the first failure. Equal times are rejected only
            // while hours are enabled, for example 480 and 480. A start later than the end, such
            // as 22:00 until 06:00, passes this check. Next comes AccessDuration.selectable, which
            // gets an empty id when no offer is being edited.
            when {
                draft.enabled && draft.startMinute == draft.endMinute -> error = "Choose different start and end times."
                !AccessDuration.selectable(draft, editingId.orEmpty(), rules) -> error = "Select another enabled offer."
                else -> { onChange(draft); onBack() }
            }
        }, Modifier.fillMaxWidth()) { Text("Save") }
    }
}
