/*
 * Runs a USSD training capture for a dial template using a sample customer number, lists the
 * captured steps and lets the user save the result as an adaptive profile. learn() validates the
 * number, requests missing phone permissions, and opens a calling-account picker when no account
 * matches the selected SIM; only then does it call AdaptiveLearning.start. A completion callback
 * and a 200 ms poll copy AdaptiveLearning's shared active flag and message into local state.
 * Saving is allowed only when no capture runs and the profile is ready for the template, and
 * leaving the page stops any active capture.
 */
package com.draterex.app

import android.telecom.TelecomManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun AdaptiveTrainingPage(
    template: String,
    saved: AdaptiveProfile,
    onSave: (AdaptiveProfile) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The field keeps only digits, at most 12, and learn() accepts the value only if
    // CustomerPreferences.normalizePhone returns non-null.
    var sample by remember { mutableStateOf("0700000000") }
    var learned by remember { mutableStateOf(saved) }
    var feedback by remember { mutableStateOf("") }
    // This starts from the shared capture flag, so a run still active when the page opens keeps
    // the inputs disabled.
    var running by remember { mutableStateOf(AdaptiveLearning.active) }
    // This gates the poll below; learn() clears it on every attempt and sets it only after a
    // successful start.
    var watching by remember { mutableStateOf(false) }
    var confirmRelearn by remember { mutableStateOf(false) }
    var chooseCallSim by remember { mutableStateOf(false) }
    // The permission callback is declared before the local learn(), so it cannot call learn()
    // directly; it bumps this counter instead, and the keyed effect below reruns learn(). Each
    // grant changes the key, even on repeated grants.
    var permissionResume by remember { mutableIntStateOf(0) }
    val phonePermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // This re-queries the permissions instead of reading the result map, so it resumes only
        // when every required permission is held.
        if (SimAccountRouting.missingPermissions(context).isEmpty()) {
            permissionResume += 1
        } else {
            feedback = "Allow phone permissions to identify the USSD SIM and start training."
        }
    }

    // Poll the capture state while a training run is being watched.
    LaunchedEffect(Unit) {
        // The loop lasts as long as the page is composed and is cancelled with it; the values it
        // copies change only while watching is true.
        while (true) {
            if (watching) {
                running = AdaptiveLearning.active
                feedback = AdaptiveLearning.message
            }
            delay(200)
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Stopping first keeps a capture from running on after the page is gone; the back button and
    // the system back gesture both come here.
    fun back() {
        if (AdaptiveLearning.active) AdaptiveLearning.stop()
        onBack()
    }
    BackHandler { back() }

    fun learn() {
        watching = false
        // A null result rejects the input before any permission or SIM check runs.
        val phone = CustomerPreferences.normalizePhone(sample)
        if (phone == null) {
            feedback = "Enter a Kenyan sample number."
            return
        }
        feedback = ""
        val missingPermissions = SimAccountRouting.missingPermissions(context)
        if (missingPermissions.isNotEmpty()) {
            phonePermissions.launch(missingPermissions.toTypedArray())
            return
        }
        // The picker opens only when a SIM is selected, none of its accounts resolves, and at
        // least one calling account exists; with no accounts at all, the run starts anyway.
        if (TokenTransfer.subscription(context) != null &&
            SimAccountRouting.resolve(context) == null &&
            SimAccountRouting.accounts(context).isNotEmpty()) {
            // No calling account matches the selected SIM; let the user pick one.
            chooseCallSim = true
            return
        }
        // A non-null return is an error message and nothing started. The callback gets a profile
        // or null; null keeps the previously learned steps while still showing the final message
        // and clearing running.
        val message = AdaptiveLearning.start(context, template, phone) { profile ->
            profile?.let { learned = it }
            feedback = AdaptiveLearning.message
            running = false
        }
        if (message != null) {
            feedback = message
            return
        }
        // Both flags are set only after a successful start, so failed attempts leave the controls
        // enabled.
        running = true
        watching = true
    }

    // The zero check keeps the first composition, which sees the key at 0, from starting a run.
    LaunchedEffect(permissionResume) {
        if (permissionResume > 0) learn()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = { back() }) { Text("← Adaptive") }
        Text("Train Adaptive USSD", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Follows the saved sequence. The last purchase reply is recorded, never sent.",
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            template,
            style = MaterialTheme.typography.bodyLarge
        )
        OutlinedTextField(
            value = sample,
            onValueChange = { sample = it.filter { c -> c.isDigit() }.take(12) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running,
            label = { Text("Customer number") },
            singleLine = true
        )
        if (learned.steps.isNotEmpty()) {
            learned.steps.forEachIndexed { index, learnedStep ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // The last captured step is labelled as the purchase reply that is
                        // recorded but not sent.
                        Text(
                            "Step ${index + 1}" +
                                if (index == learned.steps.lastIndex) " · Purchase (not sent)" else "",
                            style = MaterialTheme.typography.titleSmall
                        )
                        // A "menu" step shows its label, a "phone" step a fixed caption, and any
                        // other kind its recorded reply.
                        Text(
                            when (learnedStep.kind) {
                                "menu" -> learnedStep.label
                                "phone" -> "Customer number"
                                else -> learnedStep.reply
                            }
                        )
                        if (learnedStep.prompt.isNotBlank()) {
                            Text(learnedStep.prompt, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        if (feedback.isNotBlank()) Text(feedback)
        // With no saved steps, the button learns at once; otherwise it asks first, because
        // relearning replaces the sequence.
        Button(
            onClick = { if (learned.steps.isEmpty()) learn() else confirmRelearn = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running
        ) { Text(if (learned.steps.isEmpty()) "Learn" else "Relearn") }
        // Only running is cleared here; watching stays true, so the poll keeps mirroring
        // AdaptiveLearning's message.
        if (running) OutlinedButton(onClick = {
            AdaptiveLearning.stop()
            running = false
        }) { Text("Stop capture") }
        // The saved copy always has enabled set to true, whatever the learned profile held.
        Button(
            onClick = { onSave(learned.copy(enabled = true)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running && learned.ready(template)
        ) { Text("Save adaptive formula") }
    }

    if (chooseCallSim) {
        AlertDialog(
            onDismissRequest = { chooseCallSim = false },
            confirmButton = {},
            title = { Text("Select calling account") },
            text = {
                val subscription = TokenTransfer.subscription(context)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // simSlotIndex counts from zero, so it gets 1 added for display; with no
                    // subscription the text reads "SIM 1".
                    Text(
                        "Choose the calling account for SIM ${(subscription?.simSlotIndex ?: 0) + 1}, " +
                            "selected for bundle USSD."
                    )
                    SimAccountRouting.accounts(context).forEachIndexed { index, handle ->
                        val label = runCatching {
                            context.getSystemService(TelecomManager::class.java)
                                .getPhoneAccount(handle)?.label?.toString()
                        }.getOrNull().orEmpty().ifBlank { "SIM ${index + 1}" }
                        OutlinedButton(
                            onClick = {
                                if (SimAccountRouting.saveChoice(context, handle)) {
                                    chooseCallSim = false
                                    if (SimAccountRouting.resolve(context) != null) learn()
                                    else feedback = "Android could not match this calling account to " +
                                        "the selected SIM. Choose the matching SIM in app Settings."
                                } else {
                                    chooseCallSim = false
                                    feedback = "The selected SIM changed. Select an active bundle USSD " +
                                        "SIM in app Settings."
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(label) }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { chooseCallSim = false }) { Text("Cancel") }
            }
        )
    }

    if (confirmRelearn) {
        AlertDialog(
            onDismissRequest = { confirmRelearn = false },
            title = { Text("Replace saved sequence?") },
            text = { Text("Review answers are erased. Tokens are never stored.") },
            confirmButton = {
                TextButton(onClick = { confirmRelearn = false; learn() }) { Text("Relearn") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRelearn = false }) { Text("Keep") }
            }
        )
    }
}
