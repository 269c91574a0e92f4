/*
 * Lets one ticketed job run at a time and judges whether its result still applies.
 */
package com.draterex.app

class ScanWorkGate {
    class Ticket(val epoch: Long, val step: Int)

    private var open = true
    private var current: Ticket? = null

    fun begin(epoch: Long, step: Int): Ticket? {
        if (!open || current != null) return null
        return Ticket(epoch, step).also { current = it }
    }

    fun finish(ticket: Ticket, epoch: Long, step: Int): Boolean {
        if (current !== ticket) return false
        current = null
        // The slot is freed even when this returns false, so a changed epoch or step discards the
        // result yet lets the next begin proceed.
        return open && ticket.epoch == epoch && ticket.step == step
    }

    fun close() {
        open = false
    }

    fun busy(): Boolean = current != null
}
