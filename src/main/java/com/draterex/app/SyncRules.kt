/*
 * Reloads rules from the store on the IO dispatcher and replaces the observable list only when its
 * contents differ.
 */
package com.draterex.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncRules(
    private val rules: SnapshotStateList<BundleRule>,
    private val store: RuleStore
) {
    suspend operator fun invoke() {
        // Always pull the latest persisted state
        val latest = withContext(Dispatchers.IO) {
            LoadLatestRules(store)()
        }
        // Equal lists skip the clear and add, so observers see no changes.
        if (rules.toList() != latest) {
            rules.clear()
            rules.addAll(latest)
        }
    }
}
