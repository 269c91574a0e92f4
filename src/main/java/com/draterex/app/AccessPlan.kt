package com.draterex.app

/**
 * A token plan offered by the backend (GET /plans).
 */
internal data class AccessPlan(
    val id: String,
    val name: String,
    val amount: Int
)
