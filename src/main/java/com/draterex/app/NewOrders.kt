/*
 * Keeps sales recorded at or after launchedAt, stopping after the first 200 matches.
 */
package com.draterex.app

internal suspend fun newOrders(sales: List<Sale>, launchedAt: Long): List<Sale> =
    sales.asSequence().filter { it.recordedAt >= launchedAt }.take(200).toList()
