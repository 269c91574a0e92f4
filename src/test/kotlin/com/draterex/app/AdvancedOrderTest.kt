package com.draterex.app

import android.content.Context
import com.draterex.app.stubs.CarrierRadioShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarrierRadioShadow::class])
class AdvancedOrderTest {
    private val phone = UssdTestPhone()
    private val offer = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour")

    @After
    fun close() = phone.close()

    @Test
    fun theAccessibilityServiceAnswersEachCarrierStepFromTheOfferTemplate() {
        phone.app.getSharedPreferences("ussd_execution", Context.MODE_PRIVATE).edit()
            .putBoolean("advanced", true).putBoolean("normal", false).commit()
        phone.markPaid()
        phone.offer(offer)
        phone.payment("QAB1CD2EH1", "19.00")
        phone.settle { phone.carrier.placeCalls(phone.service).isNotEmpty() }
        phone.await("QAB1CD2EH1", "Fulfilled")
        assertEquals(listOf("*180#"), phone.carrier.dialled)
        assertEquals(listOf("1GB valid 1 hour to 0712345678"), phone.carrier.delivered)
        assertEquals("You have successfully purchased 1GB valid 1 hour for 0712345678.", phone.sale("QAB1CD2EH1")!!.carrierResponse)
        // The closed carrier dialog is confirmed gone, so the queues are free for the next order.
        assertTrue(phone.settle { !AutomaticUssd.busy })
    }
}
