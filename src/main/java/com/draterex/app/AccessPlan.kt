package com.draterex.app

/**
 * Private, so it is usable only within this file.
 */
private data class AccessPlan(
    val id: String,
    val name: String,
    val amount: Int
)
