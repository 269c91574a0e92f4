/*
 * Covers three texts the app sends around an order. Every test sends through subscription 1's
 * SmsManager, with the reply slot set to 0 and the phone marked paid beforehand. With no airtime,
 * a purchase fails and the operator number saved in the failure settings gets a text. A payment
 * for a disabled offer invites a Ksh 1 top-up, and that top-up, linked to its parent sale, wakes
 * ScheduledUssdService to buy the alternative offer. A customer already recommended today is
 * engaged by SMS, answers with another number, and that number is served.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.telephony.SmsManager
import com.draterex.app.stubs.CarrierRadioShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarrierRadioShadow::class])
class CustomerMessagesTest {
    private val phone = UssdTestPhone()
    private val sms = SmsManager.getSmsManagerForSubscriptionId(1)
    /**
     * Prices are in minor units: 1_900 matches a payment of 19.00, and 2_000 matches 20.00.
     */
    private val gigabyte = BundleRule("data-1gb", 1_900, "*180*1*1*BN*1#", name = "1GB 1 hour")
    private val daily = BundleRule("data-250", 2_000, "*180*1*2*BN*1#", name = "250MB 24 hours")

    @Before
    fun sendFromSlot0() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.SEND_SMS)
        phone.app.getSharedPreferences("sim_routing", Context.MODE_PRIVATE).edit().putInt("reply_slot", 0).commit()
        phone.markPaid()
    }

    @After
    fun close() = phone.close()

    private fun sent() = shadowOf(sms).lastSentMultipartTextMessageParams

    @Test
    fun operatorIsTextedWhenAnOrderFails() {
        // The "Notify me" section's save.
        assertTrue(OperatorFailureSettings(phone.app).save(true, "0799000111", 0))
        phone.offer(gigabyte)
        // With no airtime the carrier refuses the purchase, and the sale ends as Failed.
        phone.carrier.airtimeMinor = 0
        phone.payment("QOP1CD2EF3", "19.00")
        phone.await("QOP1CD2EF3", "Failed")
        assertTrue(phone.settle { sent() != null })
        assertEquals("0799000111", sent().destinationAddress)
        // The text carries the reference, the customer, the offer, the amount and the carrier's
        // refusal message.
        assertEquals("BP transaction failed. Ref: QOP1CD2EF3. Customer: 0712345678. Offer: 1GB 1 hour. Ksh 19.00. Reason: " +
            "Failed. You have insufficient airtime to buy 1GB valid 1 hour.", sent().parts.joinToString(""))
    }

    @Test
    fun disabledOfferInvitesTopUpAndTheTopUpBuysTheAlternative() {
        // The offer being paid for is disabled, and daily is mapped as its alternative.
        RuleStore(phone.app).save(listOf(gigabyte.copy(enabled = false), daily), synchronous = true)
        ReplySettings(phone.app).save(
            true, mapOf(ReplyKind.Disabled to true),
            mapOf(ReplyKind.Disabled to "Hi {firstname}, {offer} is off. {alternative} Ref {txnId}"),
            disabledTopups = true, alternatives = mapOf(gigabyte.id to daily.id),
        )
        phone.payment("QDO1CD2EF3", "19.00")
        assertTrue(phone.settle { sent() != null })
        // A disabled offer leaves the sale in Engage customer, not Failed.
        assertEquals("Engage customer", phone.sale("QDO1CD2EF3")!!.status)
        assertEquals("0712345678", sent().destinationAddress)
        assertEquals("Hi JANE, 1GB 1 hour is off. Add Ksh 1 from the same number before midnight (Nairobi time) to get " +
            "250MB 24 hours. Ref QDO1CD2EF3", sent().parts.joinToString(""))

        // The customer's top-up comes a moment later: an SMS carries its time in whole seconds.
        Thread.sleep(1_100)
        // 1.00 is the top-up the invitation asked for. The sleep above puts this payment in a
        // later whole second than the first one.
        phone.payment("QDO1CD2EF4", "1.00")
        assertTrue(phone.settle { phone.sale("QDO1CD2EF4")?.topupParent == "QDO1CD2EF3" })
        // The linked order wakes the scheduled USSD service, which the system then starts.
        val wake = generateSequence { shadowOf(phone.app).nextStartedService }
            .first { it.component?.className == ScheduledUssdService::class.java.name }
        // Pulls started services until the ScheduledUssdService wake appears, then runs its
        // onStartCommand by hand, since Robolectric does not start services itself.
        val service = Robolectric.buildService(ScheduledUssdService::class.java, wake).create().startCommand(0, 1).get()
        assertTrue(phone.settle { "250MB valid 24 hours to 0712345678" in phone.carrier.delivered })
        // Only the alternative's code is dialled, and it carries the customer's number.
        assertEquals(listOf("*180*1*2*0712345678*1#"), phone.carrier.dialled)
        // Destroyed by hand because it was built outside any lifecycle.
        service.onDestroy()
    }

    @Test
    fun alreadyRecommendedCustomerRepliesWithAnotherNumberWhichIsServed() {
        // The EngageBot switch in the processing settings.
        phone.app.getSharedPreferences("customer_engagement", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        AppProcessing.setRunning(phone.app, true)
        phone.offer(gigabyte)
        // The carrier lists this customer as already recommended today, which turns the order into
        // Engage customer.
        phone.carrier.recommendedToday += "0712345678"
        phone.payment("QEN1CD2EF3", "19.00")
        assertTrue(phone.settle { phone.sale("QEN1CD2EF3")?.status == "Engage customer" })
        assertTrue(phone.settle { sent() != null })
        assertEquals("0712345678", sent().destinationAddress)

        // The customer answers by SMS with the number to serve instead.
        phone.carrier.deliverSms("+254712345678", "0722000111")
        assertTrue(phone.settle { phone.sale("QEN1CD2EF3")?.engagementState == "redirected" })
        val wake = generateSequence { shadowOf(phone.app).nextStartedService }
            .first { it.component?.className == ScheduledUssdService::class.java.name }
        val service = Robolectric.buildService(ScheduledUssdService::class.java, wake).create().startCommand(0, 1).get()
        assertTrue(phone.settle { "1GB valid 1 hour to 0722000111" in phone.carrier.delivered })
        // The last dial keeps the original offer's code but uses the replacement number.
        assertEquals("*180*1*1*0722000111*1#", phone.carrier.dialled.last())
        service.onDestroy()
    }
}
