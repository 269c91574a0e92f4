/*
 * Renders the body of one sale's card: a row with an optional selection checkbox and the customer
 * name, then phone and amount, offer name, status, a due time for scheduled entries and the record
 * time. Selection is a shared set of payment references, and the checkboxes show only while that
 * set is non-empty.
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
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ColumnScope.TransactionCardContent(
    sale: Sale,
    displayStatus: String,
    group: String,
    locale: Locale,
    selected: MutableState<Set<String>>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selected.value.isNotEmpty()) {
                val isSelected = sale.payment.reference in selected.value
                // remember(sale) rebuilds the toggle callback only when the sale changes, and it
                // reads selected.value when run, so it works on the current set.
                Checkbox(isSelected, remember(sale) {
                    { checked: Boolean ->
                        // Add or remove this sale's payment reference from the selection
                        val reference = sale.payment.reference
                        selected.value = if (checked) selected.value + reference else selected.value - reference
                    }
                })
            }
            // The name gets a copy of the sale carrying displayStatus in place of its stored
            // status.
            TransactionCustomerName(sale.copy(status = displayStatus))
        }
        // The minor-unit amount is scaled by two places, so 12345 shows as Ksh 123.45.
        Text("${sale.payment.phone} · Ksh ${BigDecimal.valueOf(sale.orderAmountMinor, 2).toPlainString()}")
        Text(sale.offerName.ifBlank { "Offer name unavailable" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(displayStatus, color = TransactionColors.accent(displayStatus))
        if (group == "Scheduled") {
            // Auto-rescheduled sales use rescheduleDueAt and others use retryDueAt; zero or less
            // hides the line.
            val scheduledAt = if (sale.status == "Auto rescheduled") sale.rescheduleDueAt else sale.retryDueAt
            if (scheduledAt > 0) Text(
                SimpleDateFormat("dd MMM HH:mm", locale).format(Date(scheduledAt)),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // A recordedAt of 0 shows as Earlier record instead of a date.
        Text(
            if (sale.recordedAt == 0L) "Earlier record" else SimpleDateFormat(
                "dd MMM HH:mm",
                locale
            ).format(Date(sale.recordedAt)), style = MaterialTheme.typography.labelSmall
        )
    }
}
