/*
 * Builds one page of the transaction list in a single pass over the sales. Filter-chip counts are
 * tallied for every sale. Only rows that match the category, day and search query are kept, with
 * the newest `limit` of them held in a bounded heap. The kept rows come back newest first, and
 * hasMore is set when more rows matched than fit.
 */
package com.draterex.app

import java.time.LocalDate
import java.util.PriorityQueue

data class TransactionListSnapshot(
    val transactions: List<Sale>,
    val counts: Map<String, Int>,
    val hasMore: Boolean = false,
) {
    companion object {
        const val PAGE_SIZE = 200

        fun build(
            sales: List<Sale>,
            rules: List<BundleRule>,
            category: String,
            query: String,
            day: String,
            today: LocalDate,
            limit: Int = PAGE_SIZE,
        ): TransactionListSnapshot {
            val classifier = TransactionCategories.classifier(rules)
            // Counts cover all sales regardless of category, day or query, and a group missing
            // from the filters is never tallied.
            val counts = TransactionCategories.filters.associateWith { 0 }.toMutableMap()
            val trimmed = query.trim()
            val digits = trimmed.filter(Char::isDigit)
            // A plain amount query is converted to minor units, so "12.5" gives 1250; runCatching
            // yields null when the value does not fit in a Long.
            val exactAmount = if (trimmed.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?"))) {
                runCatching { trimmed.toBigDecimal().movePointRight(2).longValueExact() }.getOrNull()
            } else null
            // Only a query containing a decimal point is treated as amount-only, so "125" still
            // searches the text fields as well as matching an amount of 12500.
            val exactAmountQuery = exactAmount != null && trimmed.contains('.')
            require(limit > 0)
            val newerFirst = compareByDescending<IndexedValue<Sale>> { it.value.recordedAt }
                .thenBy { it.index }
            // Min-heap holding the newest `limit` matching rows; its head is the oldest kept row.
            val top = PriorityQueue(newerFirst.reversed())
            var matchingCount = 0

            sales.forEachIndexed { index, sale ->
                val group = classifier(sale)
                counts["All"] = counts.getValue("All") + 1
                if (counts.containsKey(group)) counts[group] = counts.getValue(group) + 1
                if (sale.source == "Sitelink") counts["Sitelink"] = counts.getValue("Sitelink") + 1

                val inCategory = when (category) {
                    "Sitelink" -> sale.source == "Sitelink"
                    "All" -> true
                    else -> group == category
                }
                if (!inCategory || !TransactionTime.matches(sale.recordedAt, day, today)) return@forEachIndexed

                // A digit-only query of three or more digits also matches phones regardless of
                // their formatting, so "555-12" matches a phone whose digits contain 55512.
                val matchesQuery = when {
                    exactAmountQuery -> sale.orderAmountMinor == exactAmount
                    trimmed.isBlank() -> true
                    else -> sale.orderAmountMinor == exactAmount
                        || sale.payment.reference.contains(trimmed, true)
                        || sale.payment.customerName.contains(trimmed, true)
                        || sale.payment.phone.contains(trimmed)
                        || (
                            trimmed.none { it.isLetter() } &&
                                digits.length >= 3 &&
                                sale.payment.phone.filter(Char::isDigit).contains(digits)
                        )
                }
                if (!matchesQuery) return@forEachIndexed

                matchingCount += 1
                val candidate = IndexedValue(index, sale)
                // A row replaces the head only when it is strictly newer, so among equal times the
                // earlier-listed sale stays. For example, with limit 2 and times 5, 3, 7, the heap
                // holds 5 and 3, then 7 evicts 3, giving 7, 5 with hasMore true.
                if (top.size < limit) top += candidate
                else if (sale.recordedAt > top.element().value.recordedAt) {
                    top.remove()
                    top += candidate
                }
            }
            // The heap orders only its head, so the rows are sorted here, and equal times fall
            // back to the original index.
            return TransactionListSnapshot(
                transactions = top.sortedWith(newerFirst).map { it.value },
                counts = counts,
                hasMore = matchingCount > limit,
            )
        }
    }
}
