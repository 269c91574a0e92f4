/*
 * Splits a snapshot object into JSON text pieces, and builds a patch object from such pieces.
 * parts keeps every top-level value except transactions as its JSON text, and keeps each
 * transaction row as text keyed by reference. encode parses those texts back, putting fields under
 * set and rows under transactions.
 */
package com.draterex.app

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object RemoteSnapshotDelta {
    fun parts(value: JSONObject): RemoteParts {
        val fields = buildMap {
            value.keys().forEach {
                if (it != "transactions") put(
                    it,
                    JSONArray().put(value.get(it)).toString().removePrefix("[").removeSuffix("]")
                )
            }
        }
        val source = value.getJSONArray("transactions")
        val rows = buildMap {
            repeat(source.length()) { index ->
                val row = source.getJSONObject(index)
                val reference = row.getString("reference")
                // A blank or repeated reference throws IllegalArgumentException.
                require(reference.isNotBlank() && reference !in this)
                put(reference, row.toString())
            }
        }
        return RemoteParts(fields, rows)
    }

    fun encode(patch: RemotePatch): JSONObject = JSONObject().apply {
        if (patch.fields.isNotEmpty()) put("set", JSONObject().apply {
            patch.fields.forEach { (key, value) ->
                put(key, JSONTokener(value).nextValue())
            }
        })
        val order = patch.order
        // The transactions section is written only when order is non-null. In that case, null
        // upserts give an empty upsert array.
        if (order != null) {
            val upsert = JSONArray()
            patch.upserts.orEmpty().forEach { value ->
                upsert.put(JSONObject(value))
            }
            put("transactions", JSONObject().put("upsert", upsert).put("order", JSONArray(order)))
        }
    }
}
