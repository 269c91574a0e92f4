/*
 * Holds a payment reference and a revision number; only the reference is matched by
 * RecentTransactionsPolicy.
 */
package com.draterex.app

data class RecentRun(val reference: String, val revision: Long)
