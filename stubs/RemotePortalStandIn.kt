// Stand-in for the web portal, the server that commands phones through the account backend
// (/account/remote/sync, /account/remote/historyPoll, /account/remote/historyReply and
// /account/customers/history). It is a plain stand-in inside TokenBackendStandIn: it keeps each
// phone's last snapshot and the results it reports, hands out the commands and history queries that
// a test or its console queues, and keeps the customer rows phones upload.
package com.draterex.app.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class RemotePortalStandIn(private val backend: TokenBackendStandIn) {
    class Phone(val email: String, val deviceId: String) {
        @Volatile var name = ""
        @Volatile var snapshot: JSONObject? = null
        val commands = CopyOnWriteArrayList<JSONObject>()
        val results = ConcurrentHashMap<String, JSONObject>()
        val historyAsked = CopyOnWriteArrayList<JSONObject>()
        val historyReplies = ConcurrentHashMap<String, JSONObject>()
    }

    class Pass { var scanned = 0L; var incomplete = 0L; val seen = HashSet<String>() }

    val phones = ConcurrentHashMap<String, Phone>()
    /** Customer rows per account email, by reference. */
    val customers = ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>>()
    private val passes = ConcurrentHashMap<String, Pass>()

    init {
        backend.route("/account/remote/") { call -> remote(call, call.path.removePrefix("/account/remote/")) }
        backend.route("/account/customers/history") { call -> customerHistory(call) }
    }

    private fun phone(call: Call): Phone {
        val a = call.account()
        val d = call.device(a)
        return phones.getOrPut(d.id) { Phone(a.email, d.id) }.also { check(it.email == a.email) { "Another account's phone." } }
    }

    /** The portal's entry for a phone registered on an account, made before its first sync if need be. */
    private fun portalPhone(deviceId: String): Phone = phones.getOrPut(deviceId) {
        val owner = backend.accounts.values.firstOrNull { it.devices.containsKey(deviceId) } ?: throw StandInError(404, "No such phone.")
        Phone(owner.email, deviceId)
    }

    /** Queues a command for a phone; [payload] holds its action and fields. Returns the command id. */
    fun queue(deviceId: String, payload: JSONObject, expiresInMs: Long = 600_000): String {
        val id = backend.hex(8)
        portalPhone(deviceId).commands += JSONObject().put("id", id).put("expires", System.currentTimeMillis() + expiresInMs).put("payload", payload)
        return id
    }

    /** Asks a phone a transaction-history question; the reply lands in Phone.historyReplies. */
    fun askHistory(deviceId: String, query: String, cursor: JSONObject = JSONObject()): String {
        val id = backend.hex(8)
        portalPhone(deviceId).historyAsked += JSONObject().put("id", id).put("query", query).put("cursor", cursor)
        return id
    }

    private fun remote(call: Call, route: String): JSONObject {
        val p = phone(call)
        return when (route) {
            "sync" -> {
                p.name = call.string("name")
                val results = call.body.optJSONArray("results") ?: JSONArray()
                for (i in 0 until results.length()) results.getJSONObject(i).let { p.results[it.getString("id")] = it }
                // No delta base is offered, so a phone always sends its whole snapshot.
                val snapshot = call.body.optJSONObject("snapshot") ?: return JSONObject().put("resyncRequired", true)
                p.snapshot = snapshot
                val now = System.currentTimeMillis()
                p.commands.removeIf { p.results[it.getString("id")]?.optBoolean("finished", true) == true || it.getLong("expires") < now }
                JSONObject().put("commands", JSONArray(p.commands))
            }
            "historyPoll" -> JSONObject().put("requests", JSONArray(p.historyAsked.filter { !p.historyReplies.containsKey(it.getString("id")) }))
            "historyReply" -> {
                val id = call.string("requestId")
                if (p.historyAsked.none { it.getString("id") == id }) throw StandInError(404, "No such history request.")
                p.historyReplies[id] = call.body.getJSONObject("response")
                JSONObject()
            }
            else -> throw StandInError(404, "Not found")
        }
    }

    private fun customerHistory(call: Call): JSONObject {
        val p = phone(call)
        val rows = call.body.optJSONArray("rows") ?: JSONArray()
        val stored = customers.getOrPut(p.email) { ConcurrentHashMap() }
        val key = p.deviceId + ":" + call.string("passId")
        val pass = passes.getOrPut(key) { Pass() }
        synchronized(pass) {
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val reference = row.optString("reference")
                // A retried batch counts each reference of the pass once.
                if (!pass.seen.add(reference)) continue
                pass.scanned++
                if (row.optString("phone").isBlank() || row.optString("name").isBlank()) pass.incomplete++
                else stored[reference] = row
            }
            if (call.body.optBoolean("complete")) passes.remove(key)
            return JSONObject().put("scanned", pass.scanned).put("incompleteTotal", pass.incomplete)
        }
    }
}

/**
 * Starts the backend stand-in with the portal, relay, Sitelink and contact routes, then reads console
 * lines: "command <deviceId> <payload JSON>", "history <deviceId> <query>",
 * "relay <pairing code> <reference> <message>" and "order <email> <offerId> <recipient> <amountMinor>".
 */
fun main(args: Array<String>) {
    val backend = TokenBackendStandIn()
    val portal = RemotePortalStandIn(backend)
    val relay = RelayStandIn(backend)
    val shop = SitelinkStandIn(backend)
    ContactsStandIn(backend)
    val url = backend.start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend stand-in with portal, relay, shop and contacts at $url (run the app with -Ddraterex.backend.url=$url)")
    generateSequence(::readLine).forEach { line ->
        val words = line.trim().split(" ", limit = if (line.startsWith("order")) 5 else 4)
        println(runCatching {
            when (words[0]) {
                "command" -> "queued " + portal.queue(words[1], JSONObject(line.trim().split(" ", limit = 3)[2]))
                "history" -> "asked " + portal.askHistory(words[1], line.trim().split(" ", limit = 3)[2])
                "relay" -> "sent " + relay.send(words[1], "console", "Console relay", words[2], words[3])
                "order" -> "placed " + shop.order(words[1], words[2], words[3], words[4].toLong())
                else -> "unknown command"
            }
        }.getOrElse { "failed: ${it.message}" })
    }
}
