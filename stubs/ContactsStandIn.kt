// Stand-in for the account's contact import (/account/contacts/import) inside TokenBackendStandIn:
// it keeps each account's uploaded contacts by phone and answers how many of a batch were added,
// already there or incomplete.
package com.draterex.app.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ContactsStandIn(backend: TokenBackendStandIn) {
    /** Contacts per account email: phone to full name. */
    val contacts = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    init {
        backend.route("/account/contacts/import") { call ->
            val a = call.account()
            call.device(a)
            val groups = call.body.optJSONArray("groups") ?: JSONArray()
            val saved = contacts.getOrPut(a.email) { ConcurrentHashMap() }
            var added = 0; var existing = 0; var incomplete = 0
            for (i in 0 until groups.length()) {
                val item = groups.getJSONObject(i)
                val phone = item.optString("phone").trim(); val name = item.optString("fullName").trim()
                when {
                    !Regex("0[17][0-9]{8}").matches(phone) || name.isEmpty() -> incomplete++
                    saved.putIfAbsent(phone, name) == null -> added++
                    else -> existing++
                }
            }
            JSONObject().put("added", added).put("existing", existing).put("incomplete", incomplete)
        }
    }
}
