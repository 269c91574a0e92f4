/*
 * Records the sale through a new SalesStore for this context and returns the string that record
 * gives back.
 */
package com.draterex.app

import android.content.Context

internal suspend fun recordSale(
    c: Context,
    sale: Sale
): String = SalesStore(c).record(sale)
