/*
 * Renders the body of one sale row: an optional selection checkbox beside the customer name, then
 * phone and amount, offer name, status, a scheduled time for the "Scheduled" group and the
 * recorded time. Selection is a set of payment references in a MutableState that the caller shares
 * across rows, so toggling one row updates every row that reads it.
 */
package com.draterex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun ColumnScope.TransactionRowContent(
    sale: Sale,
    displayStatus: String,
    group: String,
    locale: Locale,
    selected: MutableState<Set<String>>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Checkboxes appear only while at least one reference is selected, so unchecking the
            // last one hides every row's checkbox.
            if (selected.value.isNotEmpty()) {
                val isSelected = sale.payment.reference in selected.value
                // Adds or removes this sale's payment reference from the selection.
                val onToggle = remember(sale) {
                    { checked: Boolean ->
                        val reference = sale.payment.reference
                        // The lambda is kept across recompositions by remember(sale), but it reads
                        // selected.value when invoked, so it always adds to or removes from the
                        // latest set.
                        selected.value =
                            if (checked) selected.value + reference else selected.value - reference
                    }
                }
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = onToggle
                )
            }
            // The copy carries displayStatus in place of the stored status.
            TransactionCustomerName(
                sale = sale.copy(status = displayStatus),
            )
        }
        // The amount is in minor units with scale 2, so 12345 is shown as "123.45"; the line takes
        // the top-up accent when topupParent is not blank.
        Text(
            "${sale.payment.phone} · Ksh ${
                BigDecimal.valueOf(
                    sale.orderAmountMinor,
                    2
                ).toPlainString()
            }",
            color = if (sale.topupParent.isBlank()) Color.Unspecified
            else TransactionColors.accent("Top-up linked")
        )
        Text(
            sale.offerName.ifBlank { "Offer name unavailable" },
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(displayStatus, color = TransactionColors.accent(displayStatus))
        if (group == "Scheduled") {
            // Auto-rescheduled sales use their reschedule due time, all others their retry due
            // time.
            val scheduledAt =
                if (sale.status == "Auto rescheduled") sale.rescheduleDueAt else sale.retryDueAt
            // A time of zero or below shows no scheduled line.
            if (scheduledAt > 0L) {
                Text(
                    SimpleDateFormat("dd MMM HH:mm", locale).format(Date(scheduledAt)),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // A recordedAt of zero is shown as "Earlier record" instead of a date.
        Text(
            if (sale.recordedAt == 0L) "Earlier record"
            else SimpleDateFormat("dd MMM HH:mm", locale).format(Date(sale.recordedAt)),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
