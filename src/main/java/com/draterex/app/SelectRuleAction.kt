package com.draterex.app

import androidx.compose.runtime.MutableState

fun selectRule(
    rule: BundleRule,
    selected: MutableState<Map<String, String>>,
    category: MutableState<String>,
    feedback: MutableState<String?>
): () -> Unit {
    // Maps the rule to the current category and clears any feedback.
    return {
        // Each rule id maps to one category, so selecting again replaces the earlier one.
        selected.value = selected.value + (rule.id to category.value)
        feedback.value = null
    }
}
