package com.draterex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.draterex.app.stubs.RelayStandIn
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
            service.onDestroy()
        }
    }
}
