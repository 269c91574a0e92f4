/*
 * Runs express orders on a test phone whose carrier radio is replaced by CarrierRadioShadow. A
 * payment is recorded, matched to an offer, dialled as silent USSD and given a final status, which
 * await polls for. The first test checks the dialled code, the delivered bundle and the stored
 * carrier reply. It then empties the carrier's airtime so that the next payment ends Failed. The
 * second test shows an unpaid sale waiting for review with nothing dialled, and the same sale
 * running after markPaid, a retry edit and ExpressUssd.resume.
 */
package com.draterex.app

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
class ExpressOrderTest {
    private val phone = UssdTestPhone()
    private val offer = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour")

    @After
    fun close() = phone.close()

    @Test
    fun paymentSmsForABuiltInOfferIsFulfilledBySilentUssdAndAFailureReplyEndsFailed() {
        phone.markPaid()
        // A new phone's built-in "1GB 1hr" offer at Ksh 19 (DefaultOffers).
        phone.payment("QAB1CD2EF3", "19.00")
        phone.await("QAB1CD2EF3", "Fulfilled")
        assertEquals(listOf("*180*5*2*0712345678*1*1#"), phone.carrier.dialled)
        assertEquals(listOf("1GB valid 1 hour to 0712345678"), phone.carrier.delivered)
        assertEquals("You have successfully purchased 1GB valid 1 hour for 0712345678.", phone.sale("QAB1CD2EF3")!!.carrierResponse)

        phone.carrier.airtimeMinor = 0
        // The payer 254722000111 appears as 0722000111 in the dialled code.
        phone.payment("QAB1CD2EF4", "19.00", "254722000111")
        phone.await("QAB1CD2EF4", "Failed")
        assertEquals("*180*5*2*0722000111*1*1#", phone.carrier.dialled.last())
    }

    @Test
    fun orderIsRefusedWithoutPaidAccessAndRunsOncePaid() {
        phone.offer(offer)
        phone.payment("QAB1CD2EF5", "19.00")
        val refused = "Needs review: access token inactive or expired; buy or renew a token"
        phone.await("QAB1CD2EF5", refused)
        assertTrue(phone.carrier.dialled.isEmpty())

        phone.markPaid()
        // The transaction's Retry action, as the Transactions screen runs it.
        SalesStore(phone.app).editTransactions(mapOf("QAB1CD2EF5" to refused), "retry")
        ExpressUssd.resume(phone.app)
        phone.await("QAB1CD2EF5", "Fulfilled")
        assertEquals(listOf("*180*1*1*0712345678*1#"), phone.carrier.dialled)
    }
}
