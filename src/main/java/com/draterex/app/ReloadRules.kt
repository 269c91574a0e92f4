/*
 * Loads rules from the store on the IO dispatcher, then swaps them into the observable list.
 */
package com.draterex.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reloadRules(rules: SnapshotStateList<BundleRule>, store: RuleStore) {
    val latest = withContext(Dispatchers.IO) { store.load() }
    // When the lists are equal, clear and addAll are skipped, so observers see no change.
    if (rules.toList() != latest) {
        rules.clear()
        rules.addAll(latest)
    }
}
