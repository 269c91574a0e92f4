/*
 * A snapshot split into top-level field JSON texts and transaction rows keyed by reference.
 */
package com.draterex.app

data class RemoteParts(
    val fields: Map<String, String>,
    val rows: Map<String, String>
)
