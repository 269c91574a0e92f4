/*
 * Holds the transaction screen's observable search text, date filter, search toggle and snapshot.
 * It also tracks how many rows to show for one request. Changing the category, query, day filter
 * or date makes limit fall back to a single page.
 */
package com.draterex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

class TransactionPageState {
    var query: String by mutableStateOf("")
    var dayFilter: String by mutableStateOf("All dates")
    var searchOpen: Boolean by mutableStateOf(false)
    var snapshot: TransactionListSnapshot? by mutableStateOf(null)
    val listState: LazyListState = LazyListState()
    private var request: List<Any>? = null
    private var visibleLimit: Int by mutableStateOf(TransactionListSnapshot.PAGE_SIZE)

    fun limit(category: String, today: LocalDate): Int =
        if (request == listOf(category, query, dayFilter, today)) visibleLimit else TransactionListSnapshot.PAGE_SIZE

    fun loadMore(category: String, today: LocalDate, displayedLimit: Int) {
        // Calls carrying a stale displayedLimit are ignored, so repeated triggers from the same
        // page raise the limit only once, from 200 to 400.
        if (limit(category, today) != displayedLimit) return
        request = listOf(category, query, dayFilter, today)
        visibleLimit = displayedLimit + TransactionListSnapshot.PAGE_SIZE
    }

    fun resetPaging() {
        request = null
        visibleLimit = TransactionListSnapshot.PAGE_SIZE
    }

    fun clearSearch() {
        query = ""
        searchOpen = false
        snapshot = null
        resetPaging()
    }
}
