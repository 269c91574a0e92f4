/*
 * Suspending action that returns whatever rules the store currently loads.
 */
package com.draterex.app

class LoadLatestRules(private val store: RuleStore) {
    suspend operator fun invoke(): List<BundleRule> = store.load()
}
