/*
 * Seeds SalesStore with sales that carry a verification template and a start time a minute back,
 * then checks how VerificationWatch matches carrier texts. A broadcast SMS naming one customer
 * fulfils that sale and keeps the message on it. An SMS read from the inbox that matches two sales
 * for the same number marks both as ambiguous. A sale for another number keeps waiting.
 */
package com.draterex.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sales waiting for the carrier's confirmation SMS (VerificationWatch). */
@RunWith(RobolectricTestRunner::class)
class CarrierVerificationTest {
    private val phone = UssdTestPhone()
    private val template = "You have successfully purchased 1GB valid 1 hour for {number}."

    @After
    fun close() = phone.close()

    /** A sale the USSD run left waiting for the carrier's SMS, as SalesStore keeps it. */
    private fun waiting(reference: String, customer: String) = Sale(ParsedPayment(reference, 1_900, customer, "JANE DOE"),
        "*180*1*1*$customer*1#", VerificationPolicy.STATUS, source = "M-PESA", offerName = "1GB 1 hour",
        verificationTemplate = template, verificationStartedAt = System.currentTimeMillis() - 60_000)

    @Test
    fun theCarrierSmsConfirmsTheWaitingSale() {
        check(SalesStore(phone.app).save(listOf(waiting("QVA1", "0712345678"))))
        phone.carrier.deliverSms("Safaricom", "You have successfully purchased 1GB valid 1 hour for 0712345678.")
        phone.await("QVA1", "Fulfilled")
        assertEquals("You have successfully purchased 1GB valid 1 hour for 0712345678.", phone.sale("QVA1")!!.verificationMessage)
    }

    @Test
    fun anSmsMatchingTwoAttemptsFoundInTheInboxHoldsBothForReview() {
        // QVB1 and QVB2 share a customer, so one SMS cannot tell them apart.
        check(SalesStore(phone.app).save(listOf(waiting("QVB1", "0722000111"), waiting("QVB2", "0722000111"), waiting("QVB3", "0712345678"))))
        // The app was not running when it came; on resume it reads the inbox.
        phone.carrier.deliverSms("Safaricom", "You have successfully purchased 1GB valid 1 hour for 0722000111.", broadcast = false)
        // No broadcast was sent, so this call is what reads the inbox.
        VerificationWatch.ensure(phone.app)
        phone.await("QVB1", VerificationPolicy.AMBIGUOUS_STATUS)
        phone.await("QVB2", VerificationPolicy.AMBIGUOUS_STATUS)
        // Only sales for the number in the SMS change status.
        assertEquals(VerificationPolicy.STATUS, phone.sale("QVB3")!!.status)
    }
}
