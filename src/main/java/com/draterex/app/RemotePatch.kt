/*
 * A change set: field texts to set, transaction rows to upsert, and an optional row order.
 */
package com.draterex.app

data class RemotePatch(
    val fields: Map<String, String>,
    val upserts: List<String>?,
    val order: List<String>?
)
