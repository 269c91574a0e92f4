package com.draterex.app

import com.draterex.app.stubs.CarrierRadioShadow
import com.draterex.app.stubs.SitelinkStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarrierRadioShadow::class])
class SitelinkOrdersTest {
    private val phone = UssdTestPhone()
    private val shop = SitelinkStandIn(phone.backend)
    private val confirmation = "You have successfully purchased 1GB valid 1 hour for 0712345678."
    /**
     * The verification template holds {number}; with 0712345678 filled in, it equals confirmation.
     */
    private val offer = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", costMinor = 1_700, name = "1GB 1 hour",
        verification = VerificationProfile(true, "You have successfully purchased 1GB valid 1 hour for {number}."))

    @After
    fun close() = phone.close()

    @Test
    fun waitingShopOrderIsClaimedFulfilledAndReported() {
        phone.markPaid()
        phone.offer(offer)
        AppProcessing.setRunning(phone.app, true)
        shop.assign(phone.email, AppDevice.id(phone.app), offer.id)
        // As MainActivity does on start: the phone finds offers routed to it and starts the connection.
        SitelinkConnectionService.ensure(phone.app)
        var started: android.content.Intent? = null
        // The start may happen after ensure returns, so settle polls the shadow and keeps the
        // first started intent.
        assertTrue(phone.settle { shadowOf(phone.app).nextStartedService?.also { started = it } != null })
        assertEquals(SitelinkConnectionService::class.java.name, started!!.component!!.className)
        val service = Robolectric.buildService(SitelinkConnectionService::class.java, started).create().startCommand(0, 1).get()
        try {
            assertTrue(phone.settle { shop.phones.values.single().ready })
            // order returns the shop's order id, which forms the sale reference below.
            val order = shop.order(phone.email, offer.id, "0712345678", 1_900)
            // The carrier's own confirmation SMS completes the delivery; the test sends none.
            phone.await("SITELINK-$order", "Fulfilled")
            assertEquals(listOf("*180*1*1*0712345678*1#"), phone.carrier.dialled)
            assertEquals(confirmation, phone.sale("SITELINK-$order")!!.verificationMessage)
            assertTrue(phone.settle { shop.orders[order]!!.status == "Fulfilled" })
            // The report is the JSON the phone sent back to the shop.
            val report = shop.orders[order]!!.report!!
            assertTrue(report.getBoolean("verificationMatched"))
            assertEquals("0712345678", report.getString("recipient"))
        } finally {
            service.onDestroy()
        }
    }
}
