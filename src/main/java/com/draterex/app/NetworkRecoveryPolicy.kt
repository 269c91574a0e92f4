/*
 * Blocks on airplane mode or on a radio state of power off, out of service or emergency only; a
 * null, unknown state never blocks.
 */
package com.draterex.app

import android.telephony.ServiceState

object NetworkRecoveryPolicy {

        fun blocked(airplane: Boolean, state: Int?): Boolean =
                airplane ||
                        state == ServiceState.STATE_POWER_OFF ||
                        state == ServiceState.STATE_OUT_OF_SERVICE ||
                        state == ServiceState.STATE_EMERGENCY_ONLY
}
