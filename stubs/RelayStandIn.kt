// Stand-in for the account relay (Pilot Connect's cloud side, /account/relay/*) inside
// TokenBackendStandIn. It keeps a real inbox per phone: a linked Relay phone's payment message sent
// to a pairing code lands in the inbox of the phone that published that code, is long-polled from
// there and removed when acknowledged.
package com.draterex.app.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(private val backend: TokenBackendStandIn) {
    class Link(val id: String, val name: String) { @Volatile var seen = System.currentTimeMillis() }

    class Inbox(val email: String, val deviceId: String) {
        @Volatile var code = ""
        val messages = CopyOnWriteArrayList<JSONObject>()
        val links = ConcurrentHashMap<String, Link>()
        val lock = Object()
    }

    val inboxes = ConcurrentHashMap<String, Inbox>()

    init {
        backend.route("/account/relay/") { call -> relay(call, call.path.removePrefix("/account/relay/")) }
    }

    /**
     * A linked Relay phone ([relayId], [name]) forwards one payment message to the phone whose
     * pairing code is [code]. Returns the message id.
     */
    fun send(code: String, relayId: String, name: String, reference: String, body: String, receivedAt: Long = System.currentTimeMillis()): String {
        val inbox = inboxes.values.firstOrNull { it.code == code } ?: throw StandInError(404, "No phone uses this pairing code.")
        inbox.links.getOrPut(relayId) { Link(relayId, name) }.seen = System.currentTimeMillis()
        val id = backend.hex(8)
        synchronized(inbox.lock) {
            inbox.messages += JSONObject().put("id", id).put("reference", reference).put("body", body).put("receivedAt", receivedAt)
            inbox.lock.notifyAll()
        }
        return id
    }

    private fun relay(call: Call, route: String): JSONObject {
        val a = call.account()
        val d = call.device(a)
        val inbox = inboxes.getOrPut(d.id) { Inbox(a.email, d.id) }
        return when (route) {
            "code" -> { inbox.code = call.string("code").ifBlank { throw StandInError(400, "Pairing code missing.") }; JSONObject() }
            "inbox" -> {
                // A waiting poll is held up to 20 s, inside the phone's 30 s read timeout.
                synchronized(inbox.lock) { if (inbox.messages.isEmpty() && call.body.optBoolean("wait")) inbox.lock.wait(20_000) }
                JSONObject().put("messages", JSONArray(inbox.messages.toList()))
            }
            "ack" -> {
                val ids = call.body.optJSONArray("ids") ?: JSONArray()
                val acked = (0 until ids.length()).map { ids.getString(it) }.toSet()
                inbox.messages.removeIf { it.getString("id") in acked }
                JSONObject()
            }
            "delete" -> { inbox.links.remove(call.string("relayId")); JSONObject() }
            "status" -> JSONObject().put("links", JSONArray(inbox.links.values.map {
                JSONObject().put("id", it.id).put("name", it.name).put("online", System.currentTimeMillis() - it.seen < 120_000)
            }))
            else -> throw StandInError(404, "Not found")
        }
    }
}
