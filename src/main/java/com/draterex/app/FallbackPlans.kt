/*
 * Lets a user map a primary bundle offer to an alternative offer and queues a fallback sale using
 * that mapping. queueFallback reads the saved target for the sale's matched rule from
 * FallbackPlanStore, asks FallbackPolicy for an alternative and hands the result to
 * SalesStore.startFallback. FallbackPlansScreen writes those mappings through the same store and
 * lists the ones already saved. Its list of mappings is cached, so after each save it bumps a
 * revision counter to make the list read the store again.
 */
package com.draterex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Returns false without changing anything if engagement is enabled, the sale is missing, the sale
 * is no longer in the expected status, no rule matches, or no alternative is found; otherwise it
 * returns whatever startFallback reports.
 */
fun queueFallback(
    context: Context,
    reference: String,
    from: String,
    response: String,
    queued: String
): Boolean {
    if (CustomerEngagement.enabled(context)) return false
    val sales = SalesStore(context)
    val sale = sales.find(reference) ?: return false
    // The status check means a caller that passes a stale from value is refused, for example when
    // the sale has already moved on.
    if (sale.status != from) return false
    val rules = RuleStore(context).load()
    val original = ManualOrder.matchedRule(sale, rules) ?: return false
    // A rule with no saved mapping still reaches FallbackPolicy, because the target lookup does
    // not stop the call here.
    val target = FallbackPlanStore(context).target(original.id)
    val fallback = FallbackPolicy.alternative(sale, response, target, rules)
        ?: return false
    return sales.startFallback(reference, from, response, fallback, queued)
}

@Composable
fun FallbackPlansScreen(rules: List<BundleRule>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val store = remember { FallbackPlanStore(context) }
    var originalId by remember { mutableStateOf("") }
    var targetId by remember { mutableStateOf("") }
    var revision by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf("") }
    val original = rules.find { it.id == originalId }
    // The alternative list leaves out the primary offer itself, disabled offers and offers whose
    // USSD template does not pass isValidTemplate.
    val candidates = rules.filter {
        it.id != originalId && it.enabled && isValidTemplate(it.ussdTemplate)
    }
    // A target loaded from the store that is no longer a candidate leaves valid false, so the save
    // button stays disabled until another target is picked.
    val valid = candidates.any { it.id == targetId }
    // Keyed on revision and rules, so every revision++ after a save or removal reads the store
    // again; rules with a blank target are left out of the list.
    val plans = remember(revision, rules) {
        rules.mapNotNull { rule ->
            val target = store.target(rule.id)
            if (target.isBlank()) null else rule to target
        }
    }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Fallback plans", style = MaterialTheme.typography.headlineSmall)
        if (rules.isEmpty()) Text("Add offers first.") else {
            // Choosing a primary offer preloads its saved target, if any, so an existing mapping
            // is shown for editing.
            FallbackOfferPicker("Primary offer", original?.let(::offerLabel), rules, ::offerLabel) {
                originalId = it.id
                targetId = store.target(it.id)
                feedback = ""
            }
            FallbackOfferPicker(
                "Alternative offer",
                candidates.find { it.id == targetId }?.let(::offerLabel),
                candidates,
                ::offerLabel
            ) {
                targetId = it.id
                feedback = ""
            }
            if (original?.autoReschedule == true) {
                Text("Turn off Auto reschedule for this offer to use fallback.")
            }
            if (CustomerEngagement.enabled(context)) Text("Fallback runs when EngageBot is off.")
            // The button is enabled only when a primary offer is chosen, its autoReschedule is
            // false and the target is a valid candidate; with no primary chosen, original is null
            // and the comparison is false.
            Button(
                onClick = {
                    val saved = store.save(originalId, targetId)
                    if (saved) {
                        // On success the pickers are cleared so the next mapping starts from
                        // scratch.
                        revision++
                        originalId = ""
                        targetId = ""
                        feedback = "Saved."
                    } else feedback = "Could not save. Try again."
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = original?.autoReschedule == false && valid
            ) { Text("Save fallback") }
            if (feedback.isNotBlank()) Text(feedback)
        }
        HorizontalDivider()
        Text("Saved mappings", style = MaterialTheme.typography.titleMedium)
        if (plans.isEmpty()) Text("No mappings yet.")
        plans.forEach { (rule, alternateId) ->
            val target = rules.find { it.id == alternateId }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(offerLabel(rule), style = MaterialTheme.typography.titleMedium)
                    // A mapping whose target offer has been deleted still shows, with a
                    // placeholder label.
                    Text("→ ${target?.let(::offerLabel) ?: "Offer unavailable"}")
                    Row {
                        TextButton(onClick = {
                            originalId = rule.id
                            targetId = alternateId
                            feedback = ""
                        }) { Text("Edit") }
                        // Saving an empty target removes the card, because the plans list skips
                        // rules whose target is blank.
                        TextButton(onClick = {
                            val saved = store.save(rule.id, "")
                            if (saved) {
                                revision++
                                if (originalId == rule.id) {
                                    originalId = ""
                                    targetId = ""
                                }
                                feedback = "Removed."
                            } else feedback = "Could not remove. Try again."
                        }) { Text("Remove") }
                    }
                }
            }
        }
    }
}

private fun offerLabel(rule: BundleRule): String {
    // An unnamed offer is labelled from amountMinor, for example 15000 becomes "Offer Ksh 150.0".
    return rule.name.ifBlank { "Offer Ksh ${rule.amountMinor / 100.0}" }
}

@Composable
private fun FallbackOfferPicker(
    title: String,
    selected: String?,
    rules: List<BundleRule>,
    label: (BundleRule) -> String,
    select: (BundleRule) -> Unit
) {
    // Each picker has its own menu state, so opening one menu does not open the other.
    var expanded by remember { mutableStateOf(false) }
    Text(title, style = MaterialTheme.typography.titleMedium)
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = rules.isNotEmpty()
        ) {
            Text(
                selected ?: if (rules.isEmpty()) "No offers available" else "Choose offer"
            )
        }
        // Dismissing the menu by tapping outside it closes it without calling select.
        DropdownMenu(expanded, { expanded = false }) {
            rules.forEach {
                DropdownMenuItem(
                    text = { Text(label(it)) },
                    onClick = {
                        expanded = false
                        select(it)
                    }
                )
            }
        }
    }
}
