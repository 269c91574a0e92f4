// Stand-in for the account/token backend (BuildConfig.TOKEN_BACKEND_URL), the sign-in and billing service
// of the app's maker. It is not that service: a plain HTTP server on 127.0.0.1 that keeps accounts,
// sessions, devices, purchases, offline wallets, backups and phone transfers in memory so the app's own
// code can run. Billing answers unpaid: a purchase stays "pending" and no access time or offline units are
// granted; only code among the tests changes that, by editing this state directly.
// Start: see README.md, "## Stand-ins". Other stand-ins add their routes with route().
package com.draterex.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/** An error reply: the status and {"message": ...}. */
class StandInError(val status: Int, message: String) : Exception(message)

/**
 * Accounts, sessions, devices, purchases, wallets, backups and transfers live only in this
 * object's memory, so all of them are lost when the process ends.
 */
class Account(val email: String, var pin: String, var firstName: String, var lastName: String) {
    var verified = false
    var code: String? = null
    var codeExpires = 0L
    val devices = ConcurrentHashMap<String, Device>()
}

class Device(val id: String, var name: String) {
    var state = "active"
    var expiresAt = 0L
    var outgoing: String? = null
    var incoming: JSONObject? = null
}

class Purchase(
    val id: String, val email: String, val deviceId: String, val requestId: String, val secret: String,
    val phone: String, val amountKsh: Int, val durationHours: Int,
) {
    /**
     * No route here ever sets a purchase to "verified" or grants its hours. Only the cancel path
     * changes the status, to "rejected", so a test must set status or expiresAt itself to stand in
     * for a confirmed payment.
     */
    var status = "pending"
}

class Backup(val id: String, val email: String, val deviceId: String, val secret: String, val checksum: String, val expiresAt: Long)

class Transfer(val id: String, val email: String, val from: String) {
    val parts = ConcurrentHashMap<Int, String>()
    var code: String? = null
    var checksum = ""
    var count = 0
}

/** One request as received: method, path, JSON body and the credential headers. */
class Call(val backend: TokenBackendStandIn, val method: String, val path: String, val body: JSONObject, val headers: Map<String, String>) {
    val token: String get() = headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
    val deviceId: String get() = headers["x-device-id"] ?: body.optString("deviceId")

    /** The signed-in account of this request's session token. */
    fun account(): Account = backend.sessions[token]?.let { backend.accounts[it] }
        ?: throw StandInError(401, "Your session has ended. Sign in again.")

    fun device(a: Account): Device = a.devices[deviceId] ?: throw StandInError(403, "Register this phone first.")

    fun string(name: String): String = body.optString(name).trim()
}

class TokenBackendStandIn : AutoCloseable {
    val accounts = ConcurrentHashMap<String, Account>()
    val sessions = ConcurrentHashMap<String, String>()
    val purchases = ConcurrentHashMap<String, Purchase>()
    /**
     * No route adds units to a wallet, so offline-wallet answers 0 granted units unless a test
     * fills this map.
     */
    val wallets = ConcurrentHashMap<String, Long>()
    val walletOwners = ConcurrentHashMap<String, String>()
    val backups = ConcurrentHashMap<String, Backup>()
    val transfers = ConcurrentHashMap<String, Transfer>()
    /** Promo codes and the hours each adds; none exist unless a test puts one here. */
    val promos = ConcurrentHashMap<String, Int>()
    /**
     * Every parsed request is recorded here for tests to inspect. The list is never trimmed, so it
     * keeps growing while the server runs.
     */
    val received = CopyOnWriteArrayList<Call>()
    /**
     * The plan list is fixed in code. The /plans route always reports maintenance as false.
     */
    val plans = JSONArray()
        .put(JSONObject().put("id", "day").put("name", "1 day").put("enabled", true).put("amountKsh", 50).put("durationHours", 24))
        .put(JSONObject().put("id", "week").put("name", "7 days").put("enabled", true).put("amountKsh", 300).put("durationHours", 168))
    /** The number that token payments are sent to (*140*amount*number#). */
    var recipient = "0700000000"

    private val routes = ConcurrentHashMap<String, (Call) -> JSONObject>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Adds a handler for every path that starts with prefix; the longest matching prefix answers. */
    fun route(prefix: String, handler: (Call) -> JSONObject) { routes[prefix] = handler }

    /**
     * The server listens only on the loopback address. Port 0 lets the system pick a free port,
     * and the returned URL carries the port it chose.
     */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.createContext("/") { exchange -> answer(exchange) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    override fun close() { server?.stop(0); server = null }

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun digits(count: Int): String = (1..count).map { random.nextInt(10) }.joinToString("")

    fun account(email: String): Account? = accounts[email.lowercase()]

    private fun answer(exchange: HttpExchange) {
        val (status, reply) = try {
            val raw = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
                .readBytes().toString(Charsets.UTF_8)
            val headers = exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() }
            val call = Call(this, exchange.requestMethod, exchange.requestURI.path, if (raw.isBlank()) JSONObject() else JSONObject(raw), headers)
            received += call
            val handler = routes.keys.filter { call.path.startsWith(it) }.maxByOrNull { it.length }?.let { routes[it] }
                ?: throw StandInError(404, "Not found")
            200 to handler(call)
        } catch (e: StandInError) {
            e.status to JSONObject().put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.message ?: "Bad request")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The code is printed to standard output and not sent by email, even though the signup reply
     * tells the user to check their email. Tests and console users read it from the log.
     */
    private fun sendCode(a: Account, what: String) {
        a.code = digits(6); a.codeExpires = System.currentTimeMillis() + 600_000
        println("[token backend stand-in] $what code for ${a.email}: ${a.code}")
    }

    private fun checkCode(a: Account?, code: String) {
        if (a?.code == null || a.code != code || System.currentTimeMillis() > a.codeExpires)
            throw StandInError(400, "The code is incorrect or has expired.")
        a.code = null
    }

    private fun pin(call: Call): String =
        call.string("pin").takeIf { Regex("[0-9]{4}").matches(it) } ?: throw StandInError(400, "Enter a four-digit PIN.")

    init {
        route("/account/") { call -> accountRoute(call, call.path.removePrefix("/account/")) }
        route("/account/devices/") { call -> deviceRoute(call, call.account(), call.path.removePrefix("/account/devices/")) }
        route("/plans") { JSONObject().put("maintenance", false).put("plans", plans) }
        route("/purchases") { call -> purchaseRoute(call) }
    }

    private fun accountRoute(call: Call, route: String): JSONObject {
        val email = call.string("email").lowercase()
        return when (route) {
            "signup" -> {
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw StandInError(400, "Enter a valid email address.")
                if (account(email)?.verified == true) throw StandInError(409, "An account with this email already exists. Sign in instead.")
                if (call.string("firstName").isBlank() || call.string("lastName").isBlank()) throw StandInError(400, "Enter your first and last name.")
                val a = Account(email, pin(call), call.string("firstName"), call.string("lastName"))
                accounts[email] = a
                sendCode(a, "Verification")
                JSONObject().put("message", "Check your email for the six-digit verification code.")
            }
            "verify" -> {
                val a = account(email)
                checkCode(a, call.string("code"))
                a!!.verified = true
                JSONObject().put("message", "Email verified. Sign in to continue.")
            }
            "login" -> {
                val a = account(email)
                if (a == null || a.pin != call.string("pin")) throw StandInError(401, "Incorrect email or PIN.")
                if (!a.verified) throw StandInError(403, "Verify your email before signing in.")
                val token = hex(32)
                sessions[token] = a.email
                JSONObject().put("token", token).put("email", a.email).put("firstName", a.firstName).put("lastName", a.lastName)
            }
            "reset/request" -> {
                account(email)?.takeIf { it.verified }?.let { sendCode(it, "PIN reset") }
                JSONObject().put("message", "If this email is registered, a reset code has been sent.")
            }
            "reset/confirm" -> {
                val a = account(email)
                checkCode(a, call.string("code"))
                a!!.pin = pin(call)
                sessions.values.removeIf { it == a.email }
                JSONObject().put("message", "PIN changed. Sign in with your new PIN.")
            }
            "access" -> {
                val a = call.account()
                JSONObject().put("email", a.email).put("firstName", a.firstName).put("lastName", a.lastName)
                    .put("expiresAt", a.devices[call.deviceId]?.expiresAt ?: 0L)
            }
            "profile" -> {
                val a = call.account()
                if (call.string("firstName").isBlank() || call.string("lastName").isBlank()) throw StandInError(400, "Enter your first and last name.")
                a.firstName = call.string("firstName").take(60); a.lastName = call.string("lastName").take(60)
                JSONObject().put("email", a.email).put("firstName", a.firstName).put("lastName", a.lastName)
            }
            "logout" -> {
                call.account()
                sessions.remove(call.token)
                JSONObject()
            }
            "promo/redeem" -> {
                val d = call.device(call.account())
                // No promo codes exist unless a test puts them in promos. A code is removed on
                // first use, so it works only once.
                val hours = promos.remove(call.string("code").uppercase()) ?: throw StandInError(404, "This promo code is not valid.")
                d.expiresAt = maxOf(d.expiresAt, System.currentTimeMillis()) + hours * 3_600_000L
                JSONObject().put("message", "Promo applied: $hours hours added.")
            }
            "offline-wallet" -> {
                val a = call.account()
                val wallet = call.string("walletId")
                if (walletOwners.getOrPut(wallet) { a.email } != a.email) throw StandInError(403, "This wallet belongs to another account.")
                JSONObject().put("walletId", wallet).put("grantedUnits", wallets[wallet] ?: 0L)
            }
            else -> throw StandInError(404, "Not found")
        }
    }

    private fun deviceRoute(call: Call, a: Account, action: String): JSONObject {
        val id = call.string("id")
        if (action == "register") {
            val d = a.devices.getOrPut(call.deviceId) { Device(call.deviceId, call.string("name")) }
            d.name = call.string("name").ifBlank { d.name }
            walletOwners.putIfAbsent(call.string("walletId"), a.email)
            return JSONObject().put("state", d.state).put("outgoing", d.outgoing).put("incoming", d.incoming)
        }
        val d = call.device(a)
        fun transfer() = transfers[id]?.takeIf { it.email == a.email } ?: throw StandInError(404, "Transfer not found.")
        fun backup() = backups[id]?.takeIf { it.email == a.email } ?: throw StandInError(403, "This backup belongs to another account.")
        return when (action) {
            "begin" -> {
                if (d.state != "active") throw StandInError(409, "This phone's tokens are not available.")
                val t = Transfer(hex(16), a.email, d.id)
                transfers[t.id] = t
                d.state = "transferring"; d.outgoing = t.id
                JSONObject().put("id", t.id)
            }
            "part" -> { transfer().parts[call.body.getInt("part")] = call.string("data"); JSONObject() }
            "finish" -> {
                val t = transfer()
                val count = call.body.getInt("parts")
                val data = (0 until count).map { Base64.getDecoder().decode(t.parts[it] ?: throw StandInError(409, "Transfer data is incomplete.")) }
                val sha = MessageDigest.getInstance("SHA-256").apply { data.forEach(::update) }.digest().joinToString("") { "%02x".format(it) }
                if (sha != call.string("checksum")) throw StandInError(409, "Transfer data is incomplete.")
                t.count = count; t.checksum = sha
                JSONObject().put("code", t.code ?: digits(8).also { t.code = it })
            }
            "cancel" -> {
                transfers.remove(transfer().id)
                d.state = "active"; d.outgoing = null
                JSONObject()
            }
            "redeem" -> {
                val t = transfers.values.firstOrNull { it.code != null && it.code == call.string("code") && it.email == a.email }
                    ?: throw StandInError(404, "Transfer code not found.")
                if (t.from == d.id) throw StandInError(409, "Enter this code on the new phone.")
                d.state = "importing"
                JSONObject().put("id", t.id).put("parts", t.count).put("checksum", t.checksum).also { d.incoming = it }
            }
            "download" -> JSONObject().put("data", transfer().parts[call.body.getInt("part")] ?: throw StandInError(404, "Part not found."))
            "complete" -> {
                val t = transfer()
                if (t.checksum != call.string("checksum")) throw StandInError(409, "Transfer data is incomplete.")
                a.devices[t.from]?.let { from -> d.expiresAt = maxOf(d.expiresAt, from.expiresAt); from.expiresAt = 0; from.state = "replaced"; from.outgoing = null }
                transfers.remove(t.id)
                d.state = "active"; d.incoming = null
                JSONObject()
            }
            "backup-create" -> {
                if (d.state !in setOf("active", "locking", "transferring")) throw StandInError(409, "This phone's tokens are not available.")
                val b = backups[id]?.takeIf { it.email == a.email }
                    ?: Backup(id, a.email, d.id, call.string("secret"), call.string("checksum"), d.expiresAt).also { backups[id] = it; d.expiresAt = 0 }
                d.state = "transferring"
                val used = call.body.optLong("used")
                JSONObject().put("remaining", maxOf(0L, walletOwners.filterValues { it == a.email }.keys.sumOf { wallets[it] ?: 0L } - used))
                    .put("expiresAt", b.expiresAt)
            }
            "backup-restore" -> {
                val b = backup()
                if (b.secret != call.string("secret") || b.checksum != call.string("checksum")) throw StandInError(403, "This backup file does not match.")
                if (b.deviceId != d.id) a.devices[b.deviceId]?.state = "replaced"
                backups.remove(b.id)
                d.state = "active"; d.expiresAt = maxOf(d.expiresAt, b.expiresAt)
                JSONObject()
            }
            "backup-cancel" -> {
                val b = backup()
                backups.remove(b.id)
                a.devices[b.deviceId]?.let { it.state = "active"; it.expiresAt = maxOf(it.expiresAt, b.expiresAt) }
                JSONObject()
            }
            else -> throw StandInError(404, "Not found")
        }
    }

    private fun purchaseRoute(call: Call): JSONObject {
        if (call.path == "/purchases") {
            val a = call.account()
            val d = call.device(a)
            purchases.values.firstOrNull { it.requestId == call.string("requestId") && it.email == a.email }?.let { return reply(it) }
            val plan = (0 until plans.length()).map { plans.getJSONObject(it) }
                .firstOrNull { it.getString("id") == call.string("planId") && it.getBoolean("enabled") }
                ?: throw StandInError(404, "This plan is not available.")
            if (!Regex("0[17][0-9]{8}").matches(call.string("phone"))) throw StandInError(400, "Enter the paying phone number.")
            val secret = call.string("clientSecret").takeIf { Regex("[0-9a-f]{64}").matches(it) } ?: hex(32)
            val p = Purchase(hex(12), a.email, d.id, call.string("requestId"), secret, call.string("phone"), plan.getInt("amountKsh"), plan.getInt("durationHours"))
            purchases[p.id] = p
            return reply(p)
        }
        val parts = call.path.removePrefix("/purchases/").split("/")
        val p = purchases[parts[0]] ?: throw StandInError(404, "Purchase not found.")
        if (p.secret != call.token && p.secret != call.headers["x-purchase-secret"]) throw StandInError(403, "Purchase secret does not match.")
        if (parts.getOrNull(1) == "cancel") {
            if (p.status == "verified") throw StandInError(409, "This purchase is already verified.")
            if (p.status in setOf("pending", "review")) p.status = "rejected"
        }
        return reply(p)
    }

    private fun reply(p: Purchase) = JSONObject().put("purchaseId", p.id).put("clientSecret", p.secret).put("status", p.status)
        .put("verified", p.status == "verified").put("amountKsh", p.amountKsh).put("durationHours", p.durationHours)
        .put("recipient", recipient).put("ussd", "*140*${p.amountKsh}*$recipient#")
}

/** Starts the stand-in on 127.0.0.1 (port from the first argument, else a free one) and keeps it running. */
fun main(args: Array<String>) {
    val url = TokenBackendStandIn().start(args.firstOrNull()?.toInt() ?: 0)
    println("Token backend stand-in at $url (run the app with -Ddraterex.backend.url=$url)")
}
