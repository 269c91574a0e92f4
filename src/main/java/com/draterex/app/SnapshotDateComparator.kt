/*
 * Orders map entries by their LocalDate keys, earliest first, and ignores the values, so entries
 * with the same date compare as equal.
 */
package com.draterex.app

import java.time.LocalDate

class SnapshotDateComparator<T> :
    Comparator<Map.Entry<LocalDate, T>> {
    override fun compare(a: Map.Entry<LocalDate, T>, b: Map.Entry<LocalDate, T>): Int =
        compareValues(a.key, b.key)
}
