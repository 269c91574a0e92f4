/*
 * Merges incoming shared offers with the persisted rules on the IO dispatcher, then overwrites the
 * observable rule list with the merged result.
 */
package com.draterex.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApplyIncomingOffers(
    private val rules: SnapshotStateList<BundleRule>,
    private val store: RuleStore
) {
    suspend operator fun invoke(incoming: List<SharedOffer>, replace: Boolean) {
        val merged = withContext(Dispatchers.IO) { MergeOffers(store, incoming, replace).invoke() }
        rules.clear()
        rules.addAll(merged)
    }
}
