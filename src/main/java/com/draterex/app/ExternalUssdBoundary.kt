/*
 * Reports when an outside USSD dialog for a given reference has gone. A new reference or an owned
 * dialog resets tracking, a visible dialog starts clearing, and after clearing, readiness waits on
 * UssdDialogBoundary.
 */
package com.draterex.app

class ExternalUssdBoundary {
    private val disappearance = UssdDialogBoundary()
    private var reference = ""
    private var clearing = false

    fun ready(
        ref: String,
        owned: Boolean,
        state: ExternalUssdState,
        now: Long,
    ): Boolean {
        if (reference != ref) {
            reference = ref
            disappearance.reset()
        }
        if (owned) {
            disappearance.reset()
            return false
        }
        if (state != ExternalUssdState.Absent) {
            clearing = true
            disappearance.reset()
            return false
        }
        if (!clearing) return true
        val ready = disappearance.ready(true, now)
        if (ready) clearing = false
        return ready
    }
}
