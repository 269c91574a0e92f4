package com.draterex.app

/** Per-subscription fields that make up the SIM identity. */
data class SimNumberIdentity(
    val slot: Int,
    val subscription: Int,
    val carrier: Int,
    val operator: String,
)
