package com.draterex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.draterex.app.stubs.RelayStandIn
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The active network has internet and is validated, as the relay and portal loops require. */
internal fun online(app: Context) {
    // Replaces the capabilities reported for the active network with a set holding only internet
    // and validated.
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

@RunWith(RobolectricTestRunner::class)
class RelayInboxTest {
    private val phone = UssdTestPhone()
    private val relay = RelayStandIn(phone.backend)

    @After
    fun close() = phone.close()

    @Test
    fun paymentInThisPhonesRelayInboxIsRecordedAsSale() {
        online(phone.app)
        phone.offer(BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour"))
        // The "Receive payments" switch of Pilot Connect.
        RelayInbox.prefs(phone.app).edit().putBoolean("enabled", true).putString("owner", phone.email).commit()
        RelayInbox.ensure(phone.app)
        // Taking the queued start intent and building the service from it runs onStartCommand,
        // since Robolectric only records service starts.
        val started = shadowOf(phone.app).nextStartedService
        assertEquals(RelayInboxService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RelayInboxService::class.java, started).create().startCommand(0, 1).get()
        try {
            val code = LanInbox.code(phone.app)
            assertTrue(phone.settle { relay.inboxes.values.any { it.code == code } })
            relay.send(code, "f".repeat(32), "Shop phone", "QRL1CD2EF3",
                "QRL1CD2EF3 Confirmed. You have received Ksh19.00 from JOHN K 254712345678 on 3/4/25 at 10:15 AM. New M-PESA balance is Ksh2,000.00")
            assertTrue(phone.settle { phone.sale("QRL1CD2EF3") != null })
            val sale = phone.sale("QRL1CD2EF3")!!
            assertEquals("Pilot Relay", sale.source)
            assertEquals("0712345678", sale.payment.phone)
            assertEquals(1_900L, sale.payment.amountMinor)
            // Acknowledged once recorded, so the relay does not deliver it again.
            assertTrue(phone.settle { relay.inboxes.values.single().messages.isEmpty() })
            assertTrue(phone.settle { RelayInbox.prefs(phone.app).getString("lastResult", "") == "Connected" })
        } finally {
            // Placed in finally so the service's loops end even when an assertion fails.
            service.onDestroy()
        }
    }

    /** This machine's private (same Wi-Fi) address; .ci/run adds one where the machine has none. */
    private val lan: InetAddress by lazy {
        // Takes the first IPv4 site-local address; first throws if there is none.
        NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }.first { it is Inet4Address && it.isSiteLocalAddress }
    }

    /** The linked phone's side of one exchange: a sealed frame out, the sealed reply back. */
    private fun exchange(port: Int, secret: String, id: String, path: String, body: JSONObject): JSONObject = Socket().use { socket ->
        socket.bind(InetSocketAddress(lan, 0))
        // Binds and connects on the same LAN address, with a 5 s connect timeout.
        socket.connect(InetSocketAddress(lan, port), 5_000)
        // The body gets a fresh requestId and is sealed with the secret under the label path:id;
        // id and path are added after sealing, so they travel outside the seal.
        val frame = LanWire.seal(secret, "$path:$id", body.put("requestId", UUID.randomUUID().toString()))
            .put("id", id).put("path", path).toString().toByteArray()
        // Frames are a 4-byte big-endian length followed by that many bytes of JSON text, and the
        // reply is read the same way.
        DataOutputStream(socket.getOutputStream()).apply { writeInt(frame.size); write(frame); flush() }
        val input = DataInputStream(socket.getInputStream())
        val reply = ByteArray(input.readInt()).also { input.readFully(it) }
        LanWire.open(secret, "$path:$id:response", JSONObject(String(reply)))
    }

    @Test
    fun linkedPhoneOnTheSameWifiFindsThisPhoneAndSendsAPayment() {
        phone.offer(BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour"))
        RelayInbox.prefs(phone.app).edit().putBoolean("enabled", true).putString("owner", phone.email).commit()
        RelayInbox.ensure(phone.app)
        val service = Robolectric.buildService(RelayInboxService::class.java, shadowOf(phone.app).nextStartedService).create().startCommand(0, 1).get()
        try {
            // The code the seller reads off Pilot Connect and types into the other phone.
            val code = LanInbox.code(phone.app)
            val nonce = UUID.randomUUID().toString()
            val port = DatagramSocket(InetSocketAddress(lan, 0)).use { udp ->
                udp.soTimeout = 5_000
                // The probe is PRDISC1, then the tag derived from the code, then the nonce; it is
                // sent to UDP port 37043 on the LAN address.
                val probe = "PRDISC1:${LanWire.tag(code)}:$nonce".toByteArray()
                val reply = DatagramPacket(ByteArray(512), 512)
                // Send and receive are retried under settle until the service answers; each
                // receive waits up to 5 s.
                assertTrue(phone.settle { runCatching { udp.send(DatagramPacket(probe, probe.size, lan, 37043)); udp.receive(reply) }.isSuccess })
                // The reply is sealed with the code under discover:nonce and carries the TCP port
                // to connect to.
                LanWire.open(code, "discover:$nonce", JSONObject(String(reply.data, 0, reply.length))).getInt("port")
            }
            val id = "e".repeat(32)
            val secret = "a".repeat(64)
            // Pairing is sealed with the code and registers a 64-character client secret under id;
            // the next exchange for that id is sealed with the secret.
            assertTrue(exchange(port, code, id, "/pair", JSONObject().put("clientSecret", secret).put("name", "Shop phone")).getBoolean("paired"))
            val delivered = exchange(port, secret, id, "/messages", JSONObject().put("reference", "QLN1CD2EF3").put("receivedAt", System.currentTimeMillis())
                .put("body", "QLN1CD2EF3 Confirmed. You have received Ksh19.00 from JOHN K 254712345678 on 3/4/25 at 10:15 AM. New M-PESA balance is Ksh2,000.00"))
            assertEquals("delivered", delivered.getString("status"))
            assertEquals("0712345678", phone.sale("QLN1CD2EF3")!!.payment.phone)
            assertEquals(listOf("Shop phone"), LanInbox.links(phone.app).map { it.name })
        } finally {
            service.onDestroy()
        }
    }
}
