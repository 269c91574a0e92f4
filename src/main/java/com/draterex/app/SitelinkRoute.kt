/*
 * Identifies the device, offer and version that a shop offer is routed to.
 */
package com.draterex.app

internal data class SitelinkRoute(val deviceId: String, val offerId: String, val version: String)
