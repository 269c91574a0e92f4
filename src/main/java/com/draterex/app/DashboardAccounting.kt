/*
 * Holds dashboard totals as two Long lists plus paired counts.
 */
package com.draterex.app

internal data class DashboardAccounting(
    val totals: Pair<List<Long>, List<Long>>,
    val counts: Pair<Int, Int>,
)
