/*
 * Slot 0 and 1 follow their toggles; an unknown slot needs both.
 */
package com.draterex.app

object PaymentSimFilter {
    fun accepts(slot: Int?, sim1: Boolean, sim2: Boolean): Boolean = when (slot) {
        0 -> sim1
        1 -> sim2
        null -> sim1 && sim2
        else -> false
    }
}
