/*
 * Runs a same-Wi-Fi TCP listener and a UDP discovery responder so linked phones can pair, send
 * heartbeats and deliver messages, with per-link state kept in preferences keyed by account email
 * and link id. maintain() restarts the listener when a socket or thread has died, and start() and
 * stop() open and tear down the server socket, NSD registration, multicast lock and discovery
 * socket. Discovery and pairing are sealed with code(); heartbeats and messages use the secret
 * stored at pairing. delete() queues a cloud delete that callers drive through pendingDeletes,
 * beginCloudDelete and finishCloudDelete.
 */
package com.draterex.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Permanent same-Wi-Fi relay. Pairing and discovery replies are sealed with the
// account's permanent code; linked phones then use their own stored secret.
object LanInbox {
    /**
     * Recent-contact tracker for links; connectionLost and stop clear it, delete forgets one key.
     */
    private val presence = ConnectionPresence()
    /**
     * Two threads and two permits: acceptLoop takes a permit before queuing a connection, so at
     * most two are handled or queued at once and extra peers are closed immediately.
     */
    private val workers = Executors.newFixedThreadPool(2)
    private val slots = Semaphore(2)
    private val running = AtomicBoolean(false)
    /**
     * Link prefixes whose cloud deletion is in progress; only touched under this object's monitor.
     */
    private val deletingInCloud = mutableSetOf<String>()
    /**
     * Listener state set by start and cleared by stop, both synchronized.
     */
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: DatagramSocket? = null
    private var discoveryThread: Thread? = null
    private var multicast: WifiManager.MulticastLock? = null

    /**
     * Only presence is reset; the listener keeps running.
     */
    fun connectionLost() {
        presence.clear()
    }

    @Synchronized
    fun maintain(c: Context) {
        if (!RelayInbox.eligible(c)) { stop(c); return }
        // start() is a no-op while running is set, so a half-dead listener must be stopped first
        // to clear the flag.
        // A discovery port that could not be bound leaves discovery null; the TCP listener then
        // keeps running on its own.
        if (running.get() && !(serverSocket?.isClosed == false && acceptThread?.isAlive == true &&
                (discovery == null || discovery?.isClosed == false && discoveryThread?.isAlive == true))) stop(c)
        start(c)
        // Requires the discovery thread as well, so when the discovery port could not be bound
        // this is false while TCP keeps serving.
        val healthy = running.get() && acceptThread?.isAlive == true && discoveryThread?.isAlive == true
        val p = RelayInbox.prefs(c)
        // Writes only when the flag is missing or changed, avoiding a preference write on each
        // call.
        if (!p.contains("localHealthy") || p.getBoolean("localHealthy", false) != healthy) {
            p.edit().putBoolean("localHealthy", healthy).apply()
        }
    }

    /**
     * Reuses the stored code only while it belongs to the current email; otherwise draws 12
     * symbols from a 32-symbol alphabet with SecureRandom and commits synchronously, and check
     * throws if the commit fails so an unsaved code is never returned.
     */
    @Synchronized
    fun code(c: Context): String {
        val p = RelayInbox.prefs(c)
        val owner = AccountSession.email(c)
        val existing = p.getString("permanentCode", "").orEmpty()
        if (existing.isNotBlank() && p.getString("codeOwner", "") == owner) return existing
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        val fresh = (1..12).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        check(p.edit().putString("permanentCode", fresh).putString("codeOwner", owner).commit())
        return fresh
    }

    /**
     * Every per-link preference is this prefix plus a suffix such as _secret, _name, _seen,
     * _deleted or _cloudDelete.
     */
    private fun prefix(c: Context, id: String) = "lan_${AccountSession.email(c)}_$id"
    fun deleted(c: Context, id: String) = RelayInbox.prefs(c).getBoolean("${prefix(c, id)}_deleted", false)

    /**
     * Secret and name are kept, so a later /pair with reconnect and the same clientSecret can
     * revive the link.
     */
    @Synchronized
    fun delete(c: Context, id: String) {
        require(id.matches(Regex("[a-f0-9]{32}")))
        val key = prefix(c, id)
        check(RelayInbox.prefs(c).edit()
            .putBoolean("${key}_deleted", true)
            .putBoolean("${key}_cloudDelete", true)
            .commit())
        presence.forget(key)
    }

    /**
     * For example a true key "lan_<email>_<id>_cloudDelete" yields <id>; other accounts' keys are
     * skipped.
     */
    fun pendingDeletes(c: Context): List<String> {
        val p = RelayInbox.prefs(c)
        val owner = "lan_${AccountSession.email(c)}_"
        return p.all.keys
            .filter { it.startsWith(owner) && it.endsWith("_cloudDelete") && p.getBoolean(it, false) }
            .map { it.removePrefix(owner).removeSuffix("_cloudDelete") }
    }

    /**
     * True only while the link is still deleted and not already in flight, because Set.add returns
     * false on a duplicate; the caller must then call finishCloudDelete or handle keeps rejecting
     * the link.
     */
    @Synchronized
    fun beginCloudDelete(c: Context, id: String): Boolean =
        deleted(c, id) && deletingInCloud.add(prefix(c, id))

    @Synchronized
    fun finishCloudDelete(c: Context, id: String, success: Boolean) {
        // The flag is dropped only on success and only if the link is still deleted; a re-pair
        // meanwhile has already removed it.
        deletingInCloud.remove(prefix(c, id))
        if (success && deleted(c, id)) {
            RelayInbox.prefs(c).edit().remove("${prefix(c, id)}_cloudDelete").apply()
        }
    }

    data class Link(val id: String, val name: String, val connected: Boolean)
    fun links(c: Context): List<Link> {
        val p = RelayInbox.prefs(c)
        val owner = "lan_${AccountSession.email(c)}_"
        /**
         * Links are found through their _name keys; deleted ones are skipped and connected is
         * judged with the current route and monotonic clock.
         */
        return p.all.keys.filter { it.startsWith(owner) && it.endsWith("_name") }.mapNotNull {
            val id = it.removePrefix(owner).removeSuffix("_name")
            if (deleted(c, id)) null else Link(id, p.getString(it, "Pilot Relay").orEmpty(),
                presence.connected(it.removeSuffix("_name"), localConnectionRoute(),
                    SystemClock.elapsedRealtime()))
        }
    }

    @Synchronized
    fun start(c: Context) {
        // compareAndSet lets only one caller start; running is set before anything opens, so
        // failures must go through stop to clear it.
        if (!RelayInbox.eligible(c) || !running.compareAndSet(false, true)) return
        try {
            // Port 0 takes an ephemeral port, advertised through NSD and discovery replies.
            val server = ServerSocket(0)
            serverSocket = server
            val nsd = c.getSystemService(NsdManager::class.java)
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {}
                // Cleared so stop does not unregister a failed registration.
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) { registration = null }
                override fun onServiceUnregistered(info: NsdServiceInfo) {}
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            }
            registration = listener
            runCatching {
                val service = NsdServiceInfo().apply {
                    // Uses the same tag a discovery request must carry.
                    serviceName = "BP-${LanWire.tag(code(c))}"
                    serviceType = "_pilotrelay._tcp."
                    port = server.localPort
                }
                nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener)
            }
            // A failure here records localError and leaves discovery null, while the TCP listener
            // still starts below.
            runCatching {
                val wifi = c.applicationContext.getSystemService(WifiManager::class.java)
                multicast = wifi.createMulticastLock("PilotRelay-discovery").apply {
                    // Not reference counted, so the single release in stop frees it.
                    setReferenceCounted(false); acquire()
                }
                // If this fixed port is already bound, the exception goes to onFailure.
                val socket = DatagramSocket(37043)
                discovery = socket
                discoveryThread = Thread({ discoveryLoop(socket, server, c) }, "PilotRelay-discovery").apply {
                    isDaemon = true; start()
                }
            }.onFailure { error ->
                RelayInbox.prefs(c).edit().putString("localError", "Discovery: ${error.javaClass.simpleName}").apply()
            }
            acceptThread = Thread({ acceptLoop(server, c) }, "PilotRelay-LAN").apply {
                isDaemon = true; start()
            }
            if (discoveryThread?.isAlive == true) RelayInbox.prefs(c).edit().remove("localError").apply()
        } catch (failure: Exception) {
            RelayInbox.prefs(c).edit().putString("localError", "Listener: ${failure.javaClass.simpleName}").apply()
            stop(c)
        }
    }

    /**
     * Accepts only three colon-separated fields: the literal prefix, this account's tag and a
     * 36-character nonce; the nonce goes into the sealing context so each reply is bound to its
     * request.
     */
    private fun discoveryLoop(socket: DatagramSocket, server: ServerSocket, c: Context) {
        while (running.get() && !socket.isClosed) {
            val packet = DatagramPacket(ByteArray(512), 512)
            // Closing the socket in stop makes receive throw, ending the loop.
            runCatching { socket.receive(packet) }.onFailure { return }
            if (!packet.address.isSiteLocalAddress) continue
            val parts = String(packet.data, 0, packet.length, Charsets.UTF_8).split(":")
            if (parts.size != 3 || parts[0] != "PRDISC1" || parts[1] != LanWire.tag(code(c))
                || parts[2].length != 36) continue
            runCatching {
                val response = LanWire.seal(code(c), "discover:${parts[2]}", JSONObject()
                    .put("port", server.localPort)).toString().toByteArray(Charsets.UTF_8)
                // Reply goes straight back to the sender's address and port.
                socket.send(DatagramPacket(response, response.size, packet.address, packet.port))
            }
        }
    }

    private fun acceptLoop(server: ServerSocket, c: Context) {
        while (running.get() && !server.isClosed) {
            // A failed accept, such as after stop closes the socket, ends the loop.
            val peer = runCatching { server.accept() }.getOrNull() ?: return
            if (!peer.inetAddress.isSiteLocalAddress || !slots.tryAcquire()) {
                peer.close(); continue
            }
            workers.execute {
                // Partial wake lock capped at 15 s keeps the CPU awake while handling; finally
                // releases it and returns the permit.
                val lease = c.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BingwaPilot:LocalPayment")
                lease.setReferenceCounted(false)
                try {
                    lease.acquire(15_000)
                    // use closes the socket after handling.
                    peer.use { handle(c, it) }
                } finally {
                    runCatching { if (lease.isHeld) lease.release() }; slots.release()
                }
            }
        }
    }

    /**
     * running is cleared first so the loops exit once closing the sockets unblocks accept and
     * receive; threads are not joined.
     */
    @Synchronized
    fun stop(c: Context) {
        presence.clear()
        running.set(false)
        runCatching { serverSocket?.close() }; serverSocket = null
        runCatching { discovery?.close() }; discovery = null
        acceptThread = null; discoveryThread = null
        runCatching { multicast?.let { if (it.isHeld) it.release() } }; multicast = null
        registration?.let { runCatching { c.getSystemService(NsdManager::class.java).unregisterService(it) } }
        registration = null
    }

    /**
     * Frame is a 4-byte big-endian length, 1 to 30000, then a JSON envelope; any failure before
     * the response is swallowed and the socket closes with no reply.
     */
    private fun handle(c: Context, peer: Socket) {
        // Generation and route are taken before any work and passed to presence.seen at the end.
        val generation = presence.generation()
        val route = localConnectionRoute()
        // Five-second read timeout bounds slow or silent peers.
        peer.soTimeout = 5_000
        runCatching {
            val input = DataInputStream(peer.getInputStream())
            val size = input.readInt()
            check(size in 1..30_000)
            val packet = ByteArray(size).also { input.readFully(it) }
            val envelope = JSONObject(String(packet, Charsets.UTF_8))
            val id = envelope.getString("id")
            check(id.matches(Regex("[a-f0-9]{32}")))
            val path = envelope.getString("path")
            check(path in setOf("/pair", "/heartbeat", "/messages"))
            check(RelayInbox.eligible(c))
            val p = RelayInbox.prefs(c)
            val owner = AccountSession.email(c)
            val key = "lan_${owner}_$id"
            // Pairing opens with the permanent code; other paths need the per-link secret or fail
            // with no reply.
            val secret = if (path == "/pair") code(c) else {
                p.getString("${key}_secret", null) ?: error("Not linked")
            }
            // The context "path:id" ties the envelope to both its route and its link id.
            val body = LanWire.open(secret, "$path:$id", envelope)
            val requestId = body.getString("requestId")
            check(requestId.length <= 64)
            runCatching {
                // Shares the monitor with delete and the cloud-delete methods so their checks and
                // writes cannot interleave.
                synchronized(this) {
                    val pairIsExplicitReconnect = path == "/pair" && body.optBoolean("reconnect", false)
                    check(!deleted(c, id) || pairIsExplicitReconnect) { "Phone link deleted; reconnect explicitly" }
                    check(key !in deletingInCloud) { "Phone deletion is syncing; reconnect again shortly" }
                    when (path) {
                    "/pair" -> {
                        val clientSecret = body.getString("clientSecret")
                        check(clientSecret.matches(Regex("[a-f0-9]{64}")))
                        val previous = p.getString("${key}_secret", null)
                        // Re-pairing succeeds only with the same clientSecret as before.
                        check(previous == null || previous == clientSecret)
                        val name = body.optString("name", "Pilot Relay").take(80)
                        // Pairing revives a deleted link by clearing both deletion flags.
                        check(p.edit().putBoolean("${key}_deleted", false)
                            .remove("${key}_cloudDelete")
                            .putString("${key}_secret", clientSecret)
                            .putString("${key}_name", name)
                            .putLong("${key}_seen", System.currentTimeMillis()).commit())
                        JSONObject().put("targetName", PhoneDisplay.name(Build.MANUFACTURER, Build.MODEL))
                            .put("targetDeviceId", AppDevice.id(c)).put("paired", true)
                    }
                    "/messages" -> {
                        RelayInbox.record(c,
                            body.getString("reference"), body.getString("body"), body.getLong("receivedAt"))
                        JSONObject().put("status", "delivered")
                    }
                    else -> JSONObject().put("pilotOnline", true)
                        .put("targetName", PhoneDisplay.name(Build.MANUFACTURER, Build.MODEL))
                    }
                }
            }.getOrElse { error ->
                JSONObject().put("error", error.message ?: "Unable to record payment; retry later.")
            }.also {
                // Seen time is updated even when the reply carries an error.
                p.edit().putLong("${key}_seen", System.currentTimeMillis()).apply()
                it.put("requestId", requestId)
                // The ":response" suffix gives replies a sealing context distinct from requests.
                val output = LanWire.seal(secret, "$path:$id:response", it).toString().toByteArray(Charsets.UTF_8)
                val out = DataOutputStream(peer.getOutputStream())
                out.writeInt(output.size); out.write(output); out.flush()
                // Presence is marked only for successful replies.
                if (!it.has("error")) presence.seen(key, route, SystemClock.elapsedRealtime(), generation)
            }
        }
    }
}
