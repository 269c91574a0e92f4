/*
 * An offer with a USSD template; amount, cost and commission are in minor units.
 */
package com.draterex.app

data class SharedOffer(
    val name: String,
    val amountMinor: Long,
    val ussdTemplate: String,
    val costMinor: Long = 0,
    val commissionMinor: Long = 0
)
