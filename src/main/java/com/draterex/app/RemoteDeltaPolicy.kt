package com.draterex.app

object RemoteDeltaPolicy {
    /**
     * Changed or added fields and rows since base; order is null when rows and their order are
     * unchanged. Null when a field was removed, which a "set" patch cannot express.
     */
    fun diff(base: RemoteParts, current: RemoteParts): RemotePatch? {
        if (!current.fields.keys.containsAll(base.fields.keys)) return null
        val fields = current.fields.filter { (key, value) -> base.fields[key] != value }
        val upserts = current.rows.filter { (reference, row) -> base.rows[reference] != row }.values.toList()
        val order = current.rows.keys.toList().takeUnless { upserts.isEmpty() && it == base.rows.keys.toList() }
        return RemotePatch(fields, upserts, order)
    }
}
