/*
 * Renders a scrollable detail screen for one sale. From it the operator can copy, call or text the
 * customer, and can retry, mark successful, schedule or delete the transaction. Every field is
 * read straight from the Sale passed in. The only local state is the name of an action waiting in
 * a confirmation dialog. Confirmed or direct actions go through act, which edits the record in
 * SalesStore by reference and displayed status, then restarts the processing queues. Call and Text
 * go through openCustomerApp, which normalizes the number before building a dial or SMS intent.
 */
package com.draterex.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * onDeleted runs only after a delete that the store accepted, so a caller can use it to leave the
 * screen. Buttons that change the record are disabled while a USSD run is active. Retry,
 * Successful and Schedule are also disabled for a linked top-up.
 */
@Composable
fun TransactionDetails(
    sale: Sale,
    modifier: Modifier = Modifier,
    onDeleted: () -> Unit = {}
) {
    // The first locale of the current configuration formats every date on the screen.
    val locale = LocalConfiguration.current.locales[0]
    val context = LocalContext.current
    // Holds "", "delete", "success" or "retry", and a non-blank value opens the dialog. It is
    // keyed on the payment reference, so showing another sale starts with no pending action.
    val pendingAction = remember(sale.payment.reference) { mutableStateOf("") }
    // True while InterruptedUssdPolicy reports the status as running; it disables Retry,
    // Successful, Schedule and Delete.
    val activeProcess = InterruptedUssdPolicy.running(sale.status)
    // A non-blank topupParent means this sale belongs to another order; it blocks the rerun
    // actions and tints the amount.
    val linked = sale.topupParent.isNotBlank()

    // Dismiss, Cancel and Yes all reset the value to "", so the dialog leaves on the next
    // composition.
    if (pendingAction.value.isNotBlank()) {
        // Any action other than "delete" or "success" is treated as retry. Its warning is picked
        // from the three statuses that the Retry button routes here; a "Fulfilled" sale falls to
        // the last branch. On Yes, the action is read into a local before the state is cleared, so
        // act still gets the chosen action.
        AlertDialog(
            onDismissRequest = { pendingAction.value = "" },
            title = {
                Text(
                    when (pendingAction.value) {
                        "delete" -> "Delete transaction?"
                        "success" -> "Mark successful?"
                        else -> "Run again?"
                    }
                )
            },
            text = {
                Text(
                    when (pendingAction.value) {
                        "delete" -> "This removes the transaction from your history. It does not cancel or refund a carrier purchase."
                        "success" -> "This records success without running USSD."
                        else -> if (sale.status == "Needs review: interrupted USSD; delivery unknown") {
                            "The earlier carrier result is unknown. Check delivery before retrying; this may purchase the offer and charge you again."
                        } else if (sale.status == "Awaiting verification") {
                            "Carrier verification is pending. Retrying may purchase the offer again and charge you again."
                        } else {
                            "This transaction already succeeded. Retrying may purchase the offer again and charge you again."
                        }
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val action = pendingAction.value
                        pendingAction.value = ""
                        act(context, sale, onDeleted, action, 0L)
                    }
                ) { Text("Yes") }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction.value = "" }) {
                    Text("Cancel")
                }
            }
        )
    }

    // Lets the user select and copy any text shown, such as the reference or saved messages.
    SelectionContainer {
        Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(sale.offerName.ifBlank { "Transaction" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // orderAmountMinor is in minor units, so scale 2 turns 12550 into "125.50".
            // toPlainString keeps it out of exponent notation.
            Text(
                "Ksh ${BigDecimal.valueOf(sale.orderAmountMinor, 2).toPlainString()}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
                color = if (linked) TransactionColors.accent("Top-up linked") else Color.Unspecified
            )
            // Shown only when top-ups exist: the original payment plus the top-up total, in the
            // top-up accent colour.
            if (sale.topupMinor > 0L) {
                val topupColor = TransactionColors.accent("Top-up linked")
                Text(
                    buildAnnotatedString {
                        append("Original payment Ksh ${EngagementTopup.money(sale.payment.amountMinor)} + top-ups ")
                        withStyle(SpanStyle(color = topupColor)) {
                            append("Ksh ${EngagementTopup.money(sale.topupMinor)}")
                        }
                    }
                )
            }
            if (linked) Text("Included in order ${sale.topupParent}")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Customer number", style = MaterialTheme.typography.labelMedium)
                            Text(sale.payment.phone, style = MaterialTheme.typography.titleMedium)
                        }
                        // Copies the raw phone string under the label "Customer number", then
                        // confirms with a toast.
                        IconButton(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("Customer number", sale.payment.phone))
                                Toast.makeText(context, "Number copied", Toast.LENGTH_SHORT).show()
                            }
                        ) { Text("⧉", style = MaterialTheme.typography.titleLarge) }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons pass the raw phone to openCustomerApp; "tel" opens a dialer
                        // and "smsto" an SMS composer.
                        OutlinedButton(
                            onClick = { openCustomerApp(context, Intent.ACTION_DIAL, "tel", sale.payment.phone) },
                            Modifier.weight(1f)
                        ) { Text("Call") }
                        OutlinedButton(
                            onClick = { openCustomerApp(context, Intent.ACTION_SENDTO, "smsto", sale.payment.phone) },
                            Modifier.weight(1f)
                        ) { Text("Text") }
                    }
                    Text("Transaction ID: ${sale.payment.reference}")
                    // recordedAt is epoch milliseconds. Zero or below means no time was saved, so
                    // a placeholder replaces a formatted epoch.
                    val paymentDate = if (sale.recordedAt > 0) {
                        SimpleDateFormat("dd MMM yyyy • HH:mm:ss", locale).format(Date(sale.recordedAt))
                    } else {
                        "Date unavailable"
                    }
                    Text(paymentDate)
                    HorizontalDivider()
                    Text("USSD", style = MaterialTheme.typography.labelMedium)
                    Text(sale.ussd ?: "Unavailable")
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // Retry is disabled during a run and for linked top-ups. Statuses outside the
                    // three checked below skip the dialog and call act at once.
                    IconButton(onClick = {
                        // Statuses that may already have charged the customer ask before running again
                        if (
                            sale.status == "Fulfilled" ||
                            sale.status == "Awaiting verification" ||
                            sale.status == "Needs review: interrupted USSD; delivery unknown"
                        ) {
                            pendingAction.value = "retry"
                        } else {
                            act(context, sale, onDeleted, "retry", 0L)
                        }
                    }, enabled = !activeProcess && !linked) { Text("↻", style = MaterialTheme.typography.headlineSmall) }
                    Text("Retry", style = MaterialTheme.typography.labelSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // Always confirmed through the dialog, and disabled once the sale is already
                    // "Fulfilled".
                    IconButton(onClick = { pendingAction.value = "success" }, enabled = !activeProcess && !linked && sale.status != "Fulfilled") { Text("✓", style = MaterialTheme.typography.headlineSmall) }
                    Text("Successful", style = MaterialTheme.typography.labelSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // Opens a date picker preset to tomorrow and limited to now or later. Picking
                    // a date opens a 24-hour time picker starting at 00:00. The result becomes the
                    // dueAt for "schedule": picking tomorrow at 09:30 gives tomorrow 09:30:00.000
                    // in the device time zone. Cancelling either picker calls nothing.
                    IconButton(onClick = {
                        val selected = Calendar.getInstance()
                        selected.add(Calendar.DAY_OF_YEAR, 1)
                        val dateDialog = DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                selected.set(year, month, day)
                                // Built inside the date callback so it appears only after a date
                                // is set. It writes into the same Calendar.
                                TimePickerDialog(
                                    context,
                                    { _, hour, minute ->
                                        selected.set(Calendar.HOUR_OF_DAY, hour)
                                        selected.set(Calendar.MINUTE, minute)
                                        // Clearing seconds and milliseconds puts the due time
                                        // exactly on the chosen minute.
                                        selected.set(Calendar.SECOND, 0)
                                        selected.set(Calendar.MILLISECOND, 0)
                                        act(context, sale, onDeleted, "schedule", selected.timeInMillis)
                                    },
                                    0,
                                    0,
                                    true
                                ).show()
                            },
                            selected.get(Calendar.YEAR),
                            selected.get(Calendar.MONTH),
                            selected.get(Calendar.DAY_OF_MONTH)
                        )
                        dateDialog.datePicker.minDate = System.currentTimeMillis()
                        dateDialog.show()
                    }, enabled = !activeProcess && !linked) { Text("🗓", style = MaterialTheme.typography.headlineSmall) }
                    Text("Schedule", style = MaterialTheme.typography.labelSmall)
                }
            }
            Text("Status", fontWeight = FontWeight.Bold)
            // "Fulfilled" gets a leading check mark. The text comes from
            // TransactionCategories.displayStatus, and the colour is the status accent.
            Text(
                if (sale.status == "Fulfilled") "✓ ${TransactionCategories.displayStatus(sale.status)}" else TransactionCategories.displayStatus(sale.status),
                color = TransactionColors.accent(sale.status)
            )
            TransactionVerificationBadge(sale)
            HorizontalDivider()
            // Shown only when a verification message was saved. The SMS time line also needs a
            // positive verificationSmsAt.
            if (sale.verificationMessage.isNotBlank()) {
                Text("Safaricom confirmation", fontWeight = FontWeight.Bold)
                if (sale.verificationSmsAt > 0) {
                    Text("SMS sent: ${SimpleDateFormat("dd MMM yyyy HH:mm:ss", locale).format(Date(sale.verificationSmsAt))}")
                }
                Text(sale.verificationMessage, color = TransactionColors.accent("Fulfilled"))
                HorizontalDivider()
                // Explains why a sale still counts as active when a matching success SMS is
                // already stored.
                if (activeProcess && VerificationPolicy.hasSavedSuccess(sale)) {
                    Text(
                        "Matching SMS saved. Waiting for USSD to finish.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Extra carrier messages use a fixed dark green card, whatever the theme.
            if (sale.carrierSmsHistory.isNotBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF10361E)
                    ),
                    border = BorderStroke(1.dp, Color(0xFF26713A))
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            "Additional Safaricom messages",
                            color = Color(0xFF8DD695),
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            sale.carrierSmsHistory,
                            color = Color(0xFFC2E8C6)
                        )
                    }
                }
                HorizontalDivider()
            }
            // For the interrupted-delivery status, the same carrierResponse text is headed as the
            // reason for review.
            Text(
                if (sale.status == "Needs review: interrupted USSD; delivery unknown") {
                    "Why this needs review"
                } else {
                    "USSD response"
                },
                fontWeight = FontWeight.Bold
            )
            // Only "Fulfilled" and "Failed" tint the text with their accent; every other status
            // uses the theme's onSurface.
            Text(
                sale.carrierResponse.ifBlank { "No USSD response recorded." },
                color = when (sale.status) {
                    "Fulfilled", "Failed" -> TransactionColors.accent(sale.status)
                    else -> MaterialTheme.colorScheme.onSurface
                }
            )
            // Both numbers appear only when engagement used a number different from the offer
            // number.
            if (sale.engagementPhone.isNotBlank() && sale.engagementPhone != sale.payment.phone) {
                Text("Customer SMS number: ${sale.engagementPhone}")
                Text("Offer number: ${sale.payment.phone}")
            }
            // Delete always asks first. It is disabled during an active run, and the note below
            // says when it returns.
            OutlinedButton(
                onClick = { pendingAction.value = "delete" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !activeProcess
            ) {
                Text("Delete Transaction")
            }
            if (activeProcess) {
                Text(
                    "USSD is actively processing. Deletion becomes available when it ends or an interrupted attempt is recovered.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown only while the status is still "Engage customer" and a positive expiry is
            // stored.
            if (sale.engagementExpiresAt > 0L && sale.status == "Engage customer") {
                Text("Waiting for customer: ${sale.engagementPhone}")
                Text("Session expires: ${SimpleDateFormat("dd MMM HH:mm", locale).format(Date(sale.engagementExpiresAt))}")
            }
            if (sale.engagementHistory.isNotBlank()) {
                Text("Customer engagement", fontWeight = FontWeight.Bold)
                Text(sale.engagementHistory)
            }
            // The due time needs "Auto rescheduled" and a positive value. The run count and
            // history show whenever present.
            if (sale.rescheduleDueAt > 0L && sale.status == "Auto rescheduled") {
                Text("Scheduled: ${SimpleDateFormat("dd MMM yyyy HH:mm", locale).format(Date(sale.rescheduleDueAt))}")
            }
            if (sale.rescheduleCount > 0) {
                Text("Next-day runs: ${sale.rescheduleCount}")
            }
            if (sale.rescheduleHistory.isNotBlank()) {
                Text("Reschedule responses", fontWeight = FontWeight.Bold)
                Text(sale.rescheduleHistory)
            }
            // Shown only while the retry time is in the future and the status starts with
            // "Queued". The clock is read during composition, so a passed time stays visible until
            // the screen recomposes.
            if (sale.retryDueAt > System.currentTimeMillis() && sale.status.startsWith("Queued")) {
                Text("Rescheduled retry: ${SimpleDateFormat("HH:mm:ss", locale).format(Date(sale.retryDueAt))}")
            }
            if (sale.retryCount > 0) {
                HorizontalDivider()
                Text("Automatic retries: ${sale.retryCount}", fontWeight = FontWeight.Bold)
                Text(sale.retryHistory)
            }
            // For a fallback, the current offerName is listed as the fallback offer, and
            // fallbackResponse appears under the original response heading.
            if (sale.fallbackAttempted) {
                HorizontalDivider()
                Text("Fallback offer", fontWeight = FontWeight.Bold)
                Text(sale.offerName.ifBlank { "Alternative offer" })
                Text("Original carrier response", fontWeight = FontWeight.Bold)
                Text(sale.fallbackResponse)
            }
            HorizontalDivider()
            // Sitelink orders keep a payment summary rather than an M-PESA SMS, so the heading
            // depends on source.
            Text(
                if (sale.source == "Sitelink") "Verified payment summary" else "M-PESA message",
                fontWeight = FontWeight.Bold
            )
            // A blank paymentMessage gets a placeholder chosen by source: Sitelink, Dial pad, or
            // anything else.
            Text(
                sale.paymentMessage.ifBlank {
                    if (sale.source == "Sitelink") {
                        "No payment summary was saved for this older Sitelink order."
                    } else if (sale.source == "Dial pad") {
                        "No M-PESA message: order started from Dial pad."
                    } else {
                        "The original message was not saved for this older transaction."
                    }
                }
            )
        }
    }
}

/**
 * Applies one action and reports the outcome with a toast. The store gets the reference, the
 * status the screen displayed, the action and dueAt, and it returns whether the record changed.
 * dueAt is 0 for every action except "schedule".
 */
private fun act(
    context: Context,
    sale: Sale,
    onDeleted: () -> Unit,
    action: String,
    dueAt: Long
) {
    val updated = SalesStore(context).editTransaction(sale.payment.reference, sale.status, action, dueAt)
    if (updated) {
        // Runs before the queues resume, and only for an accepted delete.
        if (action == "delete") onDeleted()
        // Every accepted edit, including a delete, resumes RescheduleScheduler and ExpressUssd and
        // drains AutomaticUssd. A refused edit skips all three.
        RescheduleScheduler.resume(context)
        ExpressUssd.resume(context)
        AutomaticUssd.drain()
    }
    // The checks are ordered: failure first, then the named actions. Only an accepted retry
    // reaches the AppProcessing.stopped check, which tells the user to start the app.
    val message = when {
        !updated -> "Could not update. Check the offer and transaction status."
        action == "delete" -> "Transaction deleted"
        action == "success" -> "Marked successful"
        action == "schedule" -> "Transaction scheduled"
        AppProcessing.stopped(context) -> "Retry queued. Start the app to run it."
        else -> "Retry queued"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * A null from CustomerPreferences.normalizePhone stops with a toast and launches nothing.
 * Uri.fromParts encodes the normalized number as the scheme-specific part, so "tel" and "smsto"
 * carry the same value.
 */
private fun openCustomerApp(context: Context, action: String, scheme: String, phone: String) {
    val normalizedPhone = CustomerPreferences.normalizePhone(phone)
    if (normalizedPhone == null) {
        Toast.makeText(context, "Customer number is unavailable", Toast.LENGTH_SHORT).show()
        return
    }
    // With no app to handle the intent, startActivity throws ActivityNotFoundException, which is
    // caught and reported with a toast.
    try {
        context.startActivity(Intent(action, Uri.fromParts(scheme, normalizedPhone, null)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No app is available for this action", Toast.LENGTH_SHORT).show()
    }
}

/** The carrier-SMS verification state of a sale whose offer asks for it (VerificationPolicy). */
@Composable
fun TransactionVerificationBadge(sale: Sale) {
    if (sale.verificationTemplate.isBlank()) return
    val (text, status) = when {
        sale.verificationAmbiguous || sale.status == VerificationPolicy.AMBIGUOUS_STATUS -> "Safaricom confirmation matches several attempts; check it" to "Needs review"
        VerificationPolicy.confirmed(sale) -> "✓ Confirmed by Safaricom SMS" to "Fulfilled"
        VerificationPolicy.waiting(sale) -> "Waiting for the Safaricom confirmation SMS" to VerificationPolicy.STATUS
        VerificationPolicy.hasSavedSuccess(sale) -> "Safaricom confirmation SMS saved" to "Fulfilled"
        else -> "No Safaricom confirmation SMS" to "Failed"
    }
    Text(text, color = TransactionColors.accent(status), style = MaterialTheme.typography.bodySmall)
}
