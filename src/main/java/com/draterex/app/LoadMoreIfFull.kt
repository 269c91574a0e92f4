package com.draterex.app

import androidx.compose.runtime.State
import java.time.LocalDate

/**
 * If the loaded page is full, there may be more rows, so the next page is requested.
 */
private fun loadMoreIfFull(transactions: List<Sale>, limit: Int, state: TransactionPageState, category: String, today: State<LocalDate>) {
    // A short page means no more rows. A page of exactly limit rows may still be the last one,
    // costing one empty request.
    if (transactions.size == limit) state.loadMore(category, today.value, limit)
}
