/*
 * Checks how a payment SMS becomes a sale. The first test delivers a message through
 * CarrierStandIn and reads the app's answer from the sms_capture preferences. It then confirms the
 * stored sale and that a repeat of the same message adds nothing. The second test calls
 * PaymentRecording.prepare directly. It shows the status and USSD chosen for a matching offer, no
 * match, two matches, a disabled offer, a blocked customer and malformed templates.
 */
package com.draterex.app

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.draterex.app.stubs.CarrierStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentSmsRecordingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val carrier = CarrierStandIn(app).install()
    private val capture = app.getSharedPreferences("sms_capture", Context.MODE_PRIVATE)

    private fun deliver(body: String): String {
        // Clearing lastResult first means the poll below only sees the answer to this delivery.
        capture.edit().remove("lastResult").commit()
        carrier.deliverSms("MPESA", body)
        // Idling the main looper runs the work that the delivery posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s and returns an empty string if no answer is written.
        while (capture.getString("lastResult", null) == null && System.currentTimeMillis() < until) Thread.sleep(20)
        return capture.getString("lastResult", null).orEmpty()
    }

    @Test
    fun paymentSmsBecomesOneSaleWithItsMatchedOffer() {
        val body = "QAB1CD2EF3 Confirmed. You have received Ksh19.00 from JANE DOE 254712345678 on 3/4/25 at 10:15 AM. New M-PESA balance is Ksh2,000.00"

        assertTrue(deliver(body).startsWith("Payment recorded."))
        val sale = SalesStore(app).load().single()
        assertEquals("QAB1CD2EF3", sale.payment.reference)
        assertEquals("0712345678", sale.payment.phone)
        // The Ksh 19 offer among the default offers that RuleStore seeds.
        assertEquals("default-180-19", sale.offerId)
        assertEquals("1GB 1hr", sale.offerName)
        assertEquals("*180*5*2*0712345678*1*1#", sale.ussd)
        assertEquals(1900L, sale.costMinor)
        // A fresh install has SMS capture off, so the order waits for the app to be started.
        assertEquals("Pending: app stopped", sale.status)
        assertEquals("Incoming payment SMS (SIM 1)", sale.source)

        // The same reference is recognised, so the count of sales stays at one.
        assertEquals("Already recorded.", deliver(body))
        assertEquals(1, SalesStore(app).load().size)
    }

    @Test
    fun paymentsWithoutOneValidOfferWaitForReview() {
        val offer = BundleRule("a", 2000, "*180*5*2*BN*1*1#", name = "Offer A")
        // Each case uses reference R and payer 0712345678, so a match turns BN into that number,
        // as in *180*5*2*0712345678*1*1#.
        fun status(amount: Long, rules: List<BundleRule>, blocked: Set<String> = emptySet()) =
            PaymentRecording.prepare(ParsedPayment("R", amount, "0712345678"), rules, "Incoming payment SMS", blocked).let { it.status to it.ussd }

        assertEquals("Matched \u2014 USSD not sent" to "*180*5*2*0712345678*1*1#", status(2000, listOf(offer)))
        assertEquals("Needs review: no active rule matches this amount" to null, status(3000, listOf(offer)))
        assertEquals("Needs review: conflicting rules" to null, status(2000, listOf(offer, offer.copy(id = "b"))))
        assertEquals("Disabled offer" to null, status(2000, listOf(offer.copy(enabled = false))))
        assertEquals("Needs review: customer is blocked" to null, status(2000, listOf(offer), setOf("0712345678")))
        // Each template breaks one part of the valid form: it has no BN, no leading star, no
        // closing hash, or a letter after BN.
        listOf("*180*5*2*1*1#", "180*BN#", "*180*BN", "*180*BN*X#").forEach {
            assertEquals(it, "Needs review: invalid template" to null, status(2000, listOf(offer.copy(ussdTemplate = it))))
        }
    }
}
