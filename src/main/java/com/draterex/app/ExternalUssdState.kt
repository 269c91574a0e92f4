/*
 * Tri-state presence of a carrier USSD screen, with Unknown kept distinct from Absent.
 */
package com.draterex.app

enum class ExternalUssdState {
    Absent,
    Present,
    Unknown,
}
